package pl.garrevo.mlibro.input;

import android.app.Activity;
import android.os.Handler;

import pl.garrevo.mlibro.input.bluetooth.BluetoothPenInput;
import pl.garrevo.mlibro.usb.UsbPenMonitor;

/**
 * Picks the pen input for a test screen.
 */
public class InputFactory
{
   /**
    * A pen reader plugged in over USB is used when there is one; otherwise the Bluetooth pen is
    * used, and it reports its connection status to the handler.
    */
   public static TouchInputHandler create(Activity activity, Handler handler)
   {
      UsbPenMonitor usbPen = new UsbPenMonitor(activity);
      if (usbPen.hasPen())
      {
         return usbPen;
      }
      return new BluetoothPenInput(activity, handler);
   }
}

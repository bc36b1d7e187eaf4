package pl.garrevo.mlibro.input;

import android.app.Activity;
import android.os.Handler;

import pl.garrevo.mlibro.input.bluetooth.BluetoothPenInput;

/**
 * Makes the pen input of the Bluetooth test screen.
 */
public class InputFactory
{
   /**
    * The Bluetooth pen, which reports its connection status to the handler.
    */
   public static TouchInputHandler create(Activity activity, Handler handler)
   {
      return new BluetoothPenInput(activity, handler);
   }
}

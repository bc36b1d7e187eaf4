package pl.garrevo.mlibro.input.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.Set;
import java.util.UUID;

import app.util.AppLogger;

/**
 * Bluetooth helpers for the pen: the serial module's name, the serial port service id and the
 * paired devices.
 */
public class BluetoothUtils
{
   // the pen's serial module, as the test screen names it
   public static final String DEVICE_NAME = "HC-05";

   // Serial Port Profile
   public static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

   public static void logPairedDevices()
   {
      BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
      if (adapter == null)
      {
         AppLogger.warn("SMARTDEVICE_BT", "bluetooth not supported");
         return;
      }
      Set<BluetoothDevice> devices = adapter.getBondedDevices();
      AppLogger.info("SMARTDEVICE_BT", "paired devices: " + devices.size());
      for (BluetoothDevice device : devices)
      {
         AppLogger.info("SMARTDEVICE_BT", "paired: " + device.getName() + " " + device.getAddress());
      }
   }

   /**
    * Returns the first paired device with the given name, or null.
    */
   public static BluetoothDevice findPairedDevice(BluetoothAdapter adapter, String name)
   {
      for (BluetoothDevice device : adapter.getBondedDevices())
      {
         if (name.equals(device.getName()))
         {
            return device;
         }
      }
      return null;
   }
}

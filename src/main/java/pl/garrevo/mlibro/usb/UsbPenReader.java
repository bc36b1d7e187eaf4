/*
 * Finds a USB pen reader device and polls its position on a background thread. The constructor
 * picks the first connected device that has an interface of class 0 and subclass 0, and keeps it
 * for the object's life. startReading runs run on a new thread, which opens the device, claims
 * that interface and, while running is set, reads three axes through UsbPenDataReader about every
 * 32 ms into fields that the getters return. stopReading clears the flag; the loop then ends,
 * releases the interface and closes the connection.
 */
package pl.garrevo.mlibro.usb;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;

import norretix.exception.NorretixException;
import app.util.AppLogger;

public class UsbPenReader implements Runnable
{
   private Activity activity;
   private UsbManager usbManager;
   private UsbDevice device;
   private UsbInterface usbInterface;

   /**
    * Volatile so that a stopReading call made on another thread is seen by the polling loop.
    */
   private volatile boolean running;
   private int axisX;
   private int axisY;
   private int axisZ;

   /**
    * Returns the first interface whose class and subclass are both 0, or null when none matches.
    */
   private UsbInterface findInterface(UsbDevice device)
   {
      for (int index = 0; index < device.getInterfaceCount(); index++)
      {
         UsbInterface result = device.getInterface(index);

         boolean equal_class = result.getInterfaceClass() == 0;
         boolean equal_subclass = result.getInterfaceSubclass() == 0;

         if (equal_class && equal_subclass)
         {
            return result;
         }
      }

      return null;
   }

   public UsbPenReader(Activity activity)
   {
      super();

      this.axisX = 0;
      this.axisY = 0;
      this.axisZ = 0;

      this.activity = activity;
      this.running = false;
      this.usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
      this.device = null;
      this.usbInterface = null;

      // Any exception while listing devices is logged and leaves device null, so isPenAttached and
      // hasPermission both report false.
      try
      {
         for (UsbDevice temp : this.usbManager.getDeviceList().values())
         {
            if (temp != null)
            {
               UsbInterface found = findInterface(temp);

               if (found != null)
               {
                  this.device = temp;
                  this.usbInterface = found;
                  // The first matching device wins, and any later ones are ignored.
                  break;
               }
            }
         }
      }
      catch (Exception e)
      {
         AppLogger.error("SMARTDEVICE_USB", "Not supported on emulator API >= 21; " + e.getMessage());
      }
   }

   public int getAxisX()
   {
      return this.axisX;
   }

   public int getAxisY()
   {
      return this.axisY;
   }

   public int getAxisZ()
   {
      return this.axisZ;
   }

   public void requestPermission()
   {
      if (this.device != null)
      {
         Context appContext = this.activity.getApplicationContext();
         // The grant or denial comes back as a broadcast with this action, which UsbPenMonitor
         // listens for.
         PendingIntent permissionIntent = PendingIntent.getBroadcast(appContext, 0, new Intent("com.android.example.USB_PERMISSION"), 0);
         this.usbManager.requestPermission(this.device, permissionIntent);
      }
   }

   public void startReading()
   {
      // Each call starts a new thread; calling it twice without stopping runs two loops over the
      // same device. Set here, so a stopReading call made before the thread starts still ends it.
      this.running = true;
      new Thread(this).start();
   }

   public void stopReading()
   {
      this.running = false;
   }

   public boolean hasPermission()
   {
      // Without a device this is false, and UsbManager is not asked.
      return this.device != null ? this.usbManager.hasPermission(this.device) : false;
   }

   public boolean hasDevice(UsbDevice device)
   {
      return this.device != null && this.device.equals(device);
   }

   public boolean isPenAttached()
   {
      boolean attached = this.device != null && this.usbInterface != null;
      AppLogger.debug("SMARTDEVICE_USB", "pen attached: " + attached);
      return attached;
   }

   // Runnable
   @Override
   public void run()
   {
      try
      {
         boolean permission = this.hasPermission();
         AppLogger.debug("SMARTDEVICE_USB", "pen has permission: " + permission);

         if (permission)
         {
            UsbDeviceConnection connection = this.usbManager.openDevice(this.device);

            // Passing false means the claim does not force a kernel driver off the interface; if
            // the open or the claim fails, the thread ends after logging a warning.
            if (connection != null && this.usbInterface != null && connection.claimInterface(this.usbInterface, false))
            {
               AppLogger.debug("SMARTDEVICE_USB", "pen connected");
               UsbPenDataReader reader = new UsbPenDataReader(connection, this.usbInterface);

               int[] values = null;
               AppLogger.debug("SMARTDEVICE_USB", "pen started");
               while (this.running)
               {
                  values = reader.readAxes();
                  this.axisX = values[0];
                  this.axisY = values[1];
                  this.axisZ = values[2];
                  // A 32 ms pause plus the read time gives at most about 31 readings a second
                  // (1000 / 32 = 31.25).
                  SystemClock.sleep(32);
               }
               AppLogger.debug("SMARTDEVICE_USB", "pen stopped");

               connection.releaseInterface(this.usbInterface);
               connection.close();
               AppLogger.debug("SMARTDEVICE_USB", "pen disconnected");
            }
            else
            {
               AppLogger.warn("SMARTDEVICE_USB", "pen not connected");
            }
         }
         else
         {
            AppLogger.warn("SMARTDEVICE_USB", "pen has no permission");
         }

      }
      catch (Exception e)
      {
         // Clearing the flag keeps running consistent with the thread having ended, for example
         // when UsbPenDataReader finds no endpoints.
         this.running = false;
         new NorretixException(e);
      }
   }
}

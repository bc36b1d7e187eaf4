/*
 * Feeds readings from a USB pen reader into the TouchInputHandler contract: the three value
 * getters return the latest X, Y and Z held by a UsbPenReader. While input is started, a receiver
 * listens for device attach, detach and permission broadcasts. An attach replaces the reader, and
 * reading starts once the device is found and permitted, which also sets the inherited
 * consumeTouch flag. Detaching the reader's own device, or stopping input, stops the reading and
 * clears the flag.
 */
package pl.garrevo.mlibro.usb;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import app.util.AppLogger;

import pl.garrevo.mlibro.input.TouchInputHandler;

/* Obsluga czytnika rozpoznającego długopis */
public class UsbPenMonitor extends TouchInputHandler
{
   private UsbPenReader pen;

   // wykrywanie czytnika
   private BroadcastReceiver receiver = new BroadcastReceiver()
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action))
         {
            // A new reader is built on every attach because UsbPenReader picks its device only in
            // its constructor.
            connectPen();
            handlePenAttached();
         }
         else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action))
         {
            // Only the pen's own reader going away stops the reading; other devices come and go.
            if (pen.hasDevice((UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)))
            {
               handlePenDetached();
            }
         }
         else if ("com.android.example.USB_PERMISSION".equals(action))
         {
            // The permission reply reuses the current reader without reconnecting;
            // handlePenAttached checks the permission itself, so a denied request leaves reading
            // off.
            handlePenAttached();
         }
      }
   };

   private IntentFilter createFilter()
   {
      IntentFilter filter = new IntentFilter();
      filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
      filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
      // Must match the action that UsbPenReader.requestPermission puts in its PendingIntent, or
      // the permission reply is never received here.
      filter.addAction("com.android.example.USB_PERMISSION");
      return filter;
   }

   /**
    * Stops the previous reader, whose thread then ends and closes its connection, and swaps in a
    * new one.
    */
   private void connectPen()
   {
      UsbPenReader newPen = new UsbPenReader(activity);
      if (pen != null)
      {
         pen.stopReading();
      }
      pen = newPen;

      if (newPen.isPenAttached() && !newPen.hasPermission())
      {
         newPen.requestPermission();
      }
   }

   private void handlePenAttached()
   {
      if (pen.isPenAttached() && pen.hasPermission())
      {
         pen.startReading();
         consumeTouch = true;
      }

      AppLogger.debug("SMARTDEVICE_USB", "consume_on_touch_event: " + consumeTouch);
   }

   private void handlePenDetached()
   {
      pen.stopReading();
      consumeTouch = false;
   }

   public UsbPenMonitor(Activity activity)
   {
      super(activity);
      this.pen = null;
      // Called in the constructor so that pen is never null afterwards, which the getters and
      // handlers rely on.
      this.connectPen();
   }

   @Override
   public int getFirstValue()
   {
      return pen.getAxisX();
   }

   @Override
   public int getSecondValue()
   {
      return pen.getAxisY();
   }

   @Override
   public int getThirdValue()
   {
      return pen.getAxisZ();
   }

   @Override
   public void startInput()
   {
      this.activity.registerReceiver(this.receiver, createFilter());
      handlePenAttached();
   }

   @Override
   public void stopInput()
   {
      this.activity.unregisterReceiver(this.receiver);
      handlePenDetached();
   }

   public boolean hasPen()
   {
      return this.pen.isPenAttached();
   }
}

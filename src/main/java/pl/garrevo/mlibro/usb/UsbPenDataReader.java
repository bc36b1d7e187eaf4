/*
 * Reads pen position values from a USB device over its interrupt endpoints. The constructor finds
 * one IN and one OUT interrupt endpoint and prepares a single IN request and a 64-byte buffer that
 * every read reuses. Each readAxes call sends a one-byte command on OUT, queues a read on IN,
 * waits on the connection and decodes three 16-bit values from the reply. Both waits use
 * connection.requestWait, which returns whichever queued request on the connection completes, so
 * any other request completing first counts as a failure.
 */
package pl.garrevo.mlibro.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import app.util.AppLogger;

import java.nio.ByteBuffer;

public class UsbPenDataReader
{
   private final UsbDeviceConnection connection;

   private UsbEndpoint inEndpoint;
   private UsbEndpoint outEndpoint;

   private int packetSize = 64;

   private ByteBuffer buffer;
   private UsbRequest request;

   /**
    * If several interrupt endpoints share a direction, the last one wins; the exception for a
    * missing one escapes the constructor.
    */
   private void findEndpoints(UsbInterface inf)
   {
      for (int i = 0; i < inf.getEndpointCount(); i++)
      {
         UsbEndpoint ep = inf.getEndpoint(i);

         // interrupt
         if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_INT)
         {
            if (ep.getDirection() == UsbConstants.USB_DIR_OUT)
            {
               this.outEndpoint = ep;
            }
            else
            {
               this.inEndpoint = ep;
            }
         }
      }

      if (this.outEndpoint == null || this.inEndpoint == null)
      {
         throw new IllegalArgumentException("not all endpoints found");
      }
   }

   private boolean sendCommand(int command)
   {
      synchronized (this)
      {
         if (connection != null)
         {
            byte[] buffer = { (byte) command };
            ByteBuffer byteBuffer = ByteBuffer.wrap(buffer);

            UsbRequest sender = new UsbRequest();
            if (sender.initialize(connection, outEndpoint))
            {
               // queue the outbound request
               sender.queue(byteBuffer, 1);

               // wait for status event
               UsbRequest completed = connection.requestWait();
               if (completed == sender)
               {
                  sender.close();
                  return true;
               }
               else
               {
                  AppLogger.warn("SMARTDEVICE_USB", "send to endpointOut failed");
               }
            }
         }
         return false;
      }
   }

   private int combineBytes(byte valueA, byte valueB)
   {
      // Little-endian: bytes 0x34 and 0x12 give 0x1234, which is 4660. The masks stop sign
      // extension, so 0xFF and 0x01 give 511, not -1, and results lie in 0 to 65535.
      return (valueA & 0xFF) | ((valueB & 0xFF) << 8);
   }

   public int[] parseAxes(ByteBuffer buffer)
   {
      int[] result = new int[3];

      byte[] tempArray = buffer.array();

      // Byte 0 of the reply is skipped; X, Y and Z come from bytes 1-2, 3-4 and 5-6.
      int byteIndex = 1;
      result[0] = combineBytes(tempArray[byteIndex], tempArray[byteIndex + 1]);
      result[1] = combineBytes(tempArray[byteIndex + 2], tempArray[byteIndex + 3]);
      result[2] = combineBytes(tempArray[byteIndex + 4], tempArray[byteIndex + 5]);

      return result;
   }

   public UsbPenDataReader(UsbDeviceConnection connection, UsbInterface usbInterface)
   {
      super();
      this.connection = connection;
      this.buffer = ByteBuffer.allocate(packetSize);

      this.findEndpoints(usbInterface);

      this.request = new UsbRequest();
      this.request.initialize(this.connection, this.inEndpoint);
   }

   public int[] readAxes()
   {
      this.sendCommand(0x52);
      // The read is queued even if sending the command failed, because the result of sendCommand
      // is not checked.
      this.request.queue(this.buffer, packetSize);

      UsbRequest completed = this.connection.requestWait();
      if (completed == this.request)
      {
         return this.parseAxes(this.buffer);
      }
      else
      {
         AppLogger.warn("SMARTDEVICE_USB", "request to endpointIn failed, exiting");
         // The caller stores these zeros just like a real reading.
         return new int[] { 0, 0, 0 };
      }
   }
}

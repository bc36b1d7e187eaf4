/*
 * Runs a pen connection on a background thread: startInput sets running and starts the thread.
 * That thread finds the paired serial device by name, connects an RFCOMM socket and reads text
 * lines until the stream ends or the input is stopped. Each line goes to the handler as it was
 * received and is then parsed into the three volatile values the getters return. stopInput clears
 * running and closes the shared socket, so a connect or read that is blocked throws and the thread
 * ends through its finally block. consumeTouch is true only from a successful connect until that
 * finally block runs.
 */
package pl.garrevo.mlibro.input.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.util.AppLogger;
import pl.garrevo.mlibro.input.TouchInputHandler;

/**
 * A pen that sends its three sensor values as text lines over a Bluetooth serial link. Status
 * goes to the handler: what 1 with the state in arg1, 2 with the received line in obj, 4 with
 * "device_name" and 5 with "toast" in the data bundle.
 */
public class BluetoothPenInput extends TouchInputHandler
{
   public static final int MESSAGE_STATE_CHANGE = 1;
   public static final int MESSAGE_READ = 2;
   public static final int MESSAGE_DEVICE_NAME = 4;
   public static final int MESSAGE_TOAST = 5;

   public static final int STATE_NONE = 0;
   public static final int STATE_CONNECTING = 2;
   public static final int STATE_CONNECTED = 3;

   /**
    * An optional minus sign and digits, so "x=-12 y=7" yields -12 and then 7; a run of digits too
    * large for an int makes parseInt throw, and the read loop ends through the catch block.
    */
   private static final Pattern NUMBER = Pattern.compile("-?\\d+");

   private final Handler handler;

   /**
    * Written by the caller's thread and read by the reading thread, so it is volatile; the reading
    * thread never resets it.
    */
   private volatile boolean running;
   /**
    * Published before connect so stopInput, on another thread, can close a socket whose connect is
    * still blocking.
    */
   private volatile BluetoothSocket socket;

   /**
    * Written by the reading thread and read by whoever polls the getters; they stay 0 until the
    * first line that holds three numbers.
    */
   private volatile int firstValue;
   private volatile int secondValue;
   private volatile int thirdValue;

   public BluetoothPenInput(Activity activity, Handler handler)
   {
      super(activity);
      this.handler = handler;
      this.running = false;
      this.socket = null;
   }

   private void sendState(int state)
   {
      // arg2 is passed as -1 and carries nothing.
      this.handler.obtainMessage(MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
   }

   private void sendText(int what, String key, String text)
   {
      Message msg = this.handler.obtainMessage(what);
      Bundle bundle = new Bundle();
      bundle.putString(key, text);
      msg.setData(bundle);
      this.handler.sendMessage(msg);
   }

   /**
    * Takes the first three numbers of a line, such as "512;300;1023"; a line with fewer numbers
    * leaves the values as they were.
    */
   private void parseValues(String line)
   {
      // For "512;300;1023;9" the loop stops after 1023 because count reaches 3, so the fourth
      // number is never parsed.
      int[] values = new int[3];
      int count = 0;
      Matcher matcher = NUMBER.matcher(line);
      while (count < 3 && matcher.find())
      {
         values[count++] = Integer.parseInt(matcher.group());
      }
      // All three fields are set together, or none are, so a short line cannot mix new and old
      // values.
      if (count == 3)
      {
         this.firstValue = values[0];
         this.secondValue = values[1];
         this.thirdValue = values[2];
      }
   }

   private void connectAndRead()
   {
      // Sent before any check, so the STATE_NONE from the finally block always follows it, even
      // after an early return below.
      sendState(STATE_CONNECTING);
      BluetoothSocket newSocket = null;
      try
      {
         BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
         if (adapter == null || !adapter.isEnabled())
         {
            sendText(MESSAGE_TOAST, "toast", "Bluetooth is not available");
            return;
         }
         BluetoothDevice device = BluetoothUtils.findPairedDevice(adapter, BluetoothUtils.DEVICE_NAME);
         if (device == null)
         {
            sendText(MESSAGE_TOAST, "toast", BluetoothUtils.DEVICE_NAME + " is not paired");
            return;
         }
         // discovery slows the connection down
         adapter.cancelDiscovery();
         newSocket = device.createRfcommSocketToServiceRecord(BluetoothUtils.SERIAL_PORT_UUID);
         // Stored before the blocking connect so stopInput can interrupt it by closing the socket.
         this.socket = newSocket;
         newSocket.connect();

         sendText(MESSAGE_DEVICE_NAME, "device_name", device.getName());
         sendState(STATE_CONNECTED);
         // Touches are consumed only after the connect has succeeded.
         this.consumeTouch = true;

         BufferedReader reader = new BufferedReader(new InputStreamReader(newSocket.getInputStream()));
         String line;
         // running is checked before each read; a closed socket ends a blocked readLine with an
         // exception, not with null.
         while (this.running && (line = reader.readLine()) != null)
         {
            this.handler.obtainMessage(MESSAGE_READ, line).sendToTarget();
            parseValues(line);
         }
         // The stream ended while the input was not stopped, so the remote side went away.
         if (this.running)
         {
            sendText(MESSAGE_TOAST, "toast", "Device connection was lost");
         }
      }
      catch (Exception e)
      {
         // closing the socket in stopInput ends a blocked connect or read the same way
         if (this.running)
         {
            AppLogger.warn("SMARTDEVICE_BT", "connection failed: " + e.getMessage());
            sendText(MESSAGE_TOAST, "toast", "Unable to connect device");
         }
      }
      finally
      {
         // The socket may already be closed by stopInput; closeSocket logs and swallows a failed
         // close. consumeTouch is cleared before STATE_NONE goes out.
         closeSocket(newSocket);
         this.consumeTouch = false;
         sendState(STATE_NONE);
      }
   }

   private void closeSocket(BluetoothSocket current)
   {
      if (current != null)
      {
         try
         {
            current.close();
         }
         catch (Exception e)
         {
            AppLogger.warn("SMARTDEVICE_BT", "close failed: " + e.getMessage());
         }
      }
   }

   @Override
   public int getFirstValue()
   {
      return this.firstValue;
   }

   @Override
   public int getSecondValue()
   {
      return this.secondValue;
   }

   @Override
   public int getThirdValue()
   {
      return this.thirdValue;
   }

   /**
    * Connects on a thread of its own; a call while a connection is running does nothing.
    */
   @Override
   public void startInput()
   {
      // running is set before the thread starts, so a second call returns at once. It stays true
      // after a failed or lost connection, so a new connection needs stopInput before startInput.
      if (!this.running)
      {
         this.running = true;
         new Thread(new Runnable()
         {
            @Override
            public void run()
            {
               connectAndRead();
            }
         }).start();
      }
   }

   @Override
   public void stopInput()
   {
      this.running = false;
      // The socket is null if no connect was reached, and closeSocket then does nothing; the field
      // is not cleared, so a later stop closes the same socket again.
      closeSocket(this.socket);
   }
}

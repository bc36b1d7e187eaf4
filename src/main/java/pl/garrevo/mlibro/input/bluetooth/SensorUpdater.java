package pl.garrevo.mlibro.input.bluetooth;

/**
 * A thread that calls its listener about ten times a second until cancel is called.
 */
public class SensorUpdater extends Thread
{
   private static final long INTERVAL_MS = 100;

   private final SensorListener listener;
   private volatile boolean running;

   public SensorUpdater(SensorListener listener)
   {
      super("SensorUpdater");
      this.listener = listener;
      this.running = true;
   }

   @Override
   public void run()
   {
      while (this.running)
      {
         this.listener.onUpdate();
         try
         {
            Thread.sleep(INTERVAL_MS);
         }
         catch (InterruptedException e)
         {
            // cancel interrupts the sleep; the loop test ends the thread
         }
      }
   }

   public void cancel()
   {
      this.running = false;
      this.interrupt();
   }
}

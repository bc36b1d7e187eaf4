package pl.garrevo.mlibro.input;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

/**
 * A pen input for the test screens: a subclass reads three sensor values from its device and
 * starts or stops that reading, while the pressure comes from touches on the test area.
 */
public abstract class TouchInputHandler
{
   protected Activity activity;

   /**
    * Returned by the touch listener, so the test area keeps the touch events only while the
    * subclass says its pen is delivering data.
    */
   protected volatile boolean consumeTouch;

   // pressure of the last touch in percent, 0 once the touch has ended
   private volatile int pressure;

   public TouchInputHandler(Activity activity)
   {
      this.activity = activity;
      this.consumeTouch = false;
      this.pressure = 0;
   }

   public abstract int getFirstValue();

   public abstract int getSecondValue();

   public abstract int getThirdValue();

   public abstract void startInput();

   public abstract void stopInput();

   public int getPressure()
   {
      return this.pressure;
   }

   public View.OnTouchListener createTouchListener()
   {
      return new View.OnTouchListener()
      {
         @Override
         public boolean onTouch(View view, MotionEvent event)
         {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
            {
               pressure = 0;
            }
            else
            {
               pressure = Math.round(event.getPressure() * 100f);
            }
            return consumeTouch;
         }
      };
   }
}

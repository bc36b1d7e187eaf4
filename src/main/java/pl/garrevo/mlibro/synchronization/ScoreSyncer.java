/*
 * Uploads locally kept scores for installed lessons, ebooks and assignments, and for flagged
 * courses, by turning each item into Volley requests and adding them to one request queue. The
 * three installed-item methods share one pattern: read ids from the CourseListCache, build a
 * SyncItem of the matching ItemType, ask a SynchroTask for its data and meta requests, and enqueue
 * both. The course method does the same with a ScoreSaver. Adding to the queue only schedules the
 * requests, so each method returns before any upload has finished, and each returns true on every
 * path. Progress titles go to the shared NotificationHelper only when showProgress is set.
 */
package pl.garrevo.mlibro.synchronization;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import norretix.exception.NorretixException;
import norretix.model.Request;
import app.util.AppLogger;
import app.util.NotificationHelper;

import java.util.ArrayList;

import pl.garrevo.mlibro.R;
import pl.garrevo.mlibro.model.ItemType;
import pl.garrevo.mlibro.model.SyncItem;
import pl.garrevo.mlibro.network.RequestFactory;
import pl.garrevo.mlibro.sync.CourseListCache;
import pl.garrevo.mlibro.sync.ScoreSaver;
import pl.garrevo.mlibro.sync.SynchroTask;

/*
 * Synchronizacja punktow z lekcji, lektur i zadan
 * - wysylanie lokalnie zapisanych wynikow
 * 
 * lesson
 * books
 * assigments
 */

public class ScoreSyncer
{
   private Context context;
   /**
    * Created once per ScoreSyncer and shared by all four sync methods, so every request of one run
    * goes through the same queue.
    */
   private RequestQueue requestQueue;
   private NotificationHelper progress;
   /**
    * When false, both progress helpers do nothing and the NotificationHelper is never touched.
    */
   private boolean showProgress;

   private void showSyncingProgress()
   {
      if (this.showProgress)
      {
         this.progress.updateTitle(this.context.getString(R.string.synchronizing_data));
      }
   }

   /**
    * The resource string is used as a format that receives the position and then the total; for
    * example, item 3 of 10 passes 3 and 10 in that order.
    */
   private void showCounterProgress(int counter, int maximum)
   {
      if (this.showProgress)
      {
         String message = this.context.getString(R.string.synchronizing_data_counter);
         message = String.format(message, counter, maximum);
         this.progress.updateTitle(message);
      }
   }

   public ScoreSyncer(Context context, NotificationHelper progress, boolean showProgress)
   {
      super();
      this.context = context;
      this.progress = progress;
      this.showProgress = showProgress;

      // Volley.newRequestQueue starts the queue's worker threads, so requests added later are sent
      // in the background with no further calls.
      this.requestQueue = Volley.newRequestQueue(context);
   }

   public boolean syncInstalledLessons(CourseListCache listCache)
   {
      ArrayList<String> lessonNames = listCache.getInstalledLessonIds();

      String counter = "; installed: " + lessonNames.size();
      AppLogger.debug("MLIBRO", "SYNCHRO 4/5 INSTALLED LESSONS SCORES" + counter);

      int position = 0;
      int total = lessonNames.size();

      // An empty id list logs a count of 0, shows no counter and enqueues nothing.
      for (String fileName : lessonNames)
      {
         // A failure while getting either request skips both adds for that item, and the loop then
         // moves on to the next id.
         try
         {
            // Incremented before the work so the counter is 1-based: the first item shows 1 of
            // total and the last shows total of total.
            position = position + 1;
            this.showCounterProgress(position, total);

            SyncItem item = new SyncItem(ItemType.LESSON, fileName);
            SynchroTask syncher = new SynchroTask(this.context, item);
            Request dataRequest = syncher.getDataRequest();
            Request metaRequest = syncher.getMetaRequest();

            this.requestQueue.add(RequestFactory.buildRequest(dataRequest));
            this.requestQueue.add(RequestFactory.buildRequest(metaRequest));
         }
         catch (Exception e)
         {
            new NorretixException(e);
         }
      }

      return true;
   }

   /**
    * Same flow as the lesson method, using ItemType.EBOOK and the cache's installed ebook ids.
    */
   public boolean syncInstalledEbooks(CourseListCache listCache)
   {
      ArrayList<String> bookNames = listCache.getInstalledEbookIds();

      String counter = "; installed: " + bookNames.size();
      AppLogger.debug("MLIBRO", "SYNCHRO 4/5 INSTALLED EBOOKS SCORES" + counter);

      int position = 0;
      int total = bookNames.size();

      for (String fileName : bookNames)
      {
         try
         {
            position = position + 1;
            this.showCounterProgress(position, total);

            SyncItem item = new SyncItem(ItemType.EBOOK, fileName);
            SynchroTask syncher = new SynchroTask(this.context, item);
            Request dataRequest = syncher.getDataRequest();
            Request metaRequest = syncher.getMetaRequest();

            this.requestQueue.add(RequestFactory.buildRequest(dataRequest));
            this.requestQueue.add(RequestFactory.buildRequest(metaRequest));
         }
         catch (Exception e)
         {
            new NorretixException(e);
         }
      }

      return true;
   }

   /**
    * Same flow as the lesson method, using ItemType.ASSIGNMENT and the cache's installed
    * assignment ids.
    */
   public boolean syncInstalledAssignments(CourseListCache listCache)
   {
      ArrayList<String> assignmentNames = listCache.getInstalledAssignmentIds();

      String counter = "; installed: " + assignmentNames.size();
      AppLogger.debug("MLIBRO", "SYNCHRO 4/5 INSTALLED ASSIGNMENTS SCORES" + counter);

      int position = 0;
      int total = assignmentNames.size();

      for (String fileName : assignmentNames)
      {
         try
         {
            position = position + 1;
            this.showCounterProgress(position, total);

            SyncItem item = new SyncItem(ItemType.ASSIGNMENT, fileName);
            SynchroTask syncher = new SynchroTask(this.context, item);
            Request dataRequest = syncher.getDataRequest();
            Request metaRequest = syncher.getMetaRequest();

            this.requestQueue.add(RequestFactory.buildRequest(dataRequest));
            this.requestQueue.add(RequestFactory.buildRequest(metaRequest));
         }
         catch (Exception e)
         {
            new NorretixException(e);
         }
      }

      return true;
   }

   /**
    * Works per flagged course rather than per installed item: a ScoreSaver for each id yields a
    * lessons request and an ebooks request. Only the fixed syncing title is shown, with no
    * counter.
    */
   public boolean syncInstalledCourses(CourseListCache listCache)
   {
      ArrayList<String> courseIds = listCache.getFlaggedCourseIds();

      String counter = "; installed: " + courseIds.size();
      AppLogger.debug("MLIBRO", "SYNCHRO 5/5 COURSES SCORES" + counter);

      this.showSyncingProgress();

      for (String courseId : courseIds)
      {
         try
         {
            ScoreSaver saver = new ScoreSaver(this.context, courseId);

            Request lessonRequest = saver.getLessonsRequest();
            Request bookRequest = saver.getEbooksRequest();

            this.requestQueue.add(RequestFactory.buildRequest(lessonRequest));
            this.requestQueue.add(RequestFactory.buildRequest(bookRequest));
         }
         catch (Exception e)
         {
            new NorretixException(e);
         }
      }

      return true;
   }
}

/*
 * Runs one full synchronization with the server when the device is online: an auto-login, then a
 * fixed sequence of steps whose log tags number them 1/5 to 5/5. Course contents are fetched
 * first, and the tables built from them are fetched only if that succeeds; then come the
 * assignment list, the offline data stored earlier, and finally the score uploads handed to a
 * ScoreSyncer. An optional notification shows the current step and a toast reports the outcome.
 * Local broadcasts tell listeners when the course list, the assignment list and the whole run have
 * finished.
 */
package pl.garrevo.mlibro.synchronization;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import androidx.core.app.NotificationCompat;

import norretix.exception.NorretixException;
import app.util.AndroidUtils;
import app.util.AppLogger;
import app.util.NetworkUtils;
import app.util.NotificationHelper;

import java.util.ArrayList;

import pl.garrevo.mlibro.R;
import pl.garrevo.mlibro.model.Course;
import pl.garrevo.mlibro.sync.CourseListCache;
import pl.garrevo.mlibro.sync.LoginHelper;
import pl.garrevo.mlibro.sync.RemoteSync;
import pl.garrevo.mlibro.sync.SynchroManager;

/*
 * Synchronizacja z serwerem
 */
public class SynchronizationTask
{
   private Context context;
   /**
    * Replaced with a new ScoreSyncer at the start of each run, so it is only set once
    * runSynchronization has begun, and syncInstalledScores must not run before that.
    */
   private ScoreSyncer scoreUploader;
   private Handler handler;
   /**
    * Passed on to the ping check, to runSynchronization and to the toasts; when false, the run is
    * silent apart from logging and broadcasts.
    */
   private boolean showProgress;

   /**
    * Called only after the content fetch succeeds; its result is logged and ignored by the caller.
    */
   private boolean syncTables()
   {
      // The tables are fetched for the courses parsed from the stored contents, which is why this
      // only runs after a successful contents fetch.
      ArrayList<Course> courses = SynchroManager.parseContents(this.context).flattenChapters();
      boolean success = new RemoteSync(this.context).fetchTables(courses);

      if (success)
      {
         AppLogger.debug("MLIBRO", "SYNCHRO 1/5 TABLES: success");
      }
      else
      {
         AppLogger.warn("MLIBRO", "SYNCHRO 1/5 TABLES: failed");
      }

      return success;
   }

   private boolean syncOfflineData(NotificationHelper progress, boolean showProgress)
   {
      // Starts as true so that having no stored offline data counts as success.
      boolean success = true;

      if (showProgress)
      {
         progress.updateTitle(this.context.getString(R.string.synchronizing_data));
      }

      if (SynchroManager.hasStoredSynchro(this.context))
      {
         success = SynchroManager.synchronize(this.context);

         if (success)
         {
            AppLogger.debug("MLIBRO", "SYNCHRO 3/5 OFFLINE_DATA: success");
         }
         else
         {
            AppLogger.warn("MLIBRO", "SYNCHRO 3/5 OFFLINE_DATA: failed");
         }
      }
      else
      {
         AppLogger.debug("MLIBRO", "SYNCHRO 3/5 OFFLINE_DATA: not required");
      }

      return success;
   }

   private boolean syncCourses(NotificationHelper progress, boolean showProgress)
   {
      // The fetch runs before the progress title changes, so the title appears only after this
      // network call has returned.
      boolean success = new RemoteSync(this.context).fetchContents();

      if (showProgress)
      {
         progress.updateTitle(this.context.getString(R.string.synchronizing_lesson));
      }

      if (success)
      {
         // The broadcast goes out before the tables fetch, so listeners can use the new course
         // list without waiting for the tables.
         AndroidUtils.sendLocalBroadcast(this.context, new Intent("mlibro.action.synchro.list.course.finished"));
         AppLogger.debug("MLIBRO", "SYNCHRO 1/5 CONTENT_LIST: success");
         // The result of the tables fetch is not returned, so it does not affect overall success.
         syncTables();
      }
      else
      {
         AppLogger.warn("MLIBRO", "SYNCHRO 1/5 CONTENT_LIST: failed");
      }

      return success;
   }

   private boolean syncAssignments(NotificationHelper progress, boolean showProgress)
   { 
      boolean success = new RemoteSync(this.context).fetchAssignments();

      if (showProgress)
      {
         progress.updateTitle(this.context.getString(R.string.synchronizing_assignment));
      }

      if (success)
      {
         AndroidUtils.sendLocalBroadcast(this.context, new Intent("mlibro.action.synchro.list.assignments.finished"));
         AppLogger.debug("MLIBRO", "SYNCHRO 2/5 ASSIGNMNETS_LIST: success");
      }
      else
      {
         AppLogger.warn("MLIBRO", "SYNCHRO 2/5 ASSIGNMNETS_LIST: failed");
      }

      return success;
   }

   private boolean syncInstalledScores(NotificationHelper progress, boolean showProgress)
   {
      CourseListCache listCache = CourseListCache.getInstanceReloaded(this.context, true);

      // All four uploads run whatever the others return, because each result is stored before the
      // results are combined.
      boolean lessons = this.scoreUploader.syncInstalledLessons(listCache);
      boolean ebooks = this.scoreUploader.syncInstalledEbooks(listCache);
      boolean assignments = this.scoreUploader.syncInstalledAssignments(listCache);
      boolean courses = this.scoreUploader.syncInstalledCourses(listCache);

      return lessons && ebooks && assignments && courses;
   }

   public SynchronizationTask(Context context, Handler handler, boolean showProgress)
   {
      super();

      this.context = context;
      this.handler = handler;
      this.showProgress = showProgress;
   }

   private NotificationHelper createProgressDialog()
   {
      NotificationHelper dialog = new NotificationHelper(this.context);
      NotificationCompat.Builder builder = dialog.getBuilder();
      builder.setSmallIcon(android.R.drawable.ic_popup_sync);
      builder.setContentTitle(context.getString(R.string.synchronization));
      builder.setTicker(context.getString(R.string.synchronization));
      return dialog;
   }

   /**
    * Steps run in a fixed order: courses, assignments, offline data, then scores. A later step
    * runs even when an earlier one failed; a step that throws ends the run as a failure.
    */
   private boolean runSynchronization(boolean showProgress)
   {
      boolean success = true;
      // Each step's result is kept separately and folded in with &&. For example, a failed course
      // fetch followed by a successful assignment fetch leaves success false, and the later steps
      // still run.
      boolean tempSuccess = true;

      NotificationHelper progress = this.createProgressDialog();
      // Given the same notification, so the score counter titles replace the step titles within
      // that one notification.
      this.scoreUploader = new ScoreSyncer(this.context, progress, showProgress);

      try
      {
         if (showProgress)
         {
            progress.show();
         }

         tempSuccess = syncCourses(progress, showProgress);
         success = success && tempSuccess;

         tempSuccess = syncAssignments(progress, showProgress);
         success = success && tempSuccess;

         tempSuccess = syncOfflineData(progress, showProgress);
         success = success && tempSuccess;

         // The combined result is not used, so the score uploads never change the run's success.
         this.syncInstalledScores(progress, showProgress);

      }
      catch (Exception e)
      {
         // The steps after the one that threw never ran, so the run has failed.
         success = false;
         new NorretixException(e);
      }
      finally
      {
         if (showProgress)
         {
            // Dismissed in finally so that the notification goes away even when a step throws.
            progress.dismiss();
         }
      }
      return success;
   }

   public void synchronizeAll()
   {
      try
      {
         // When this returns false nothing is synchronized, but the finished broadcast below is
         // still sent.
         boolean isOnline = NetworkUtils.isOnlineWithPing(this.context, this.handler, this.showProgress);

         if (isOnline)
         {
            LoginHelper.autoLogin(this.context);

            // The timer covers only runSynchronization, not the ping or the login, and its value
            // is logged only on success.
            long startTime = System.currentTimeMillis();

            boolean success = this.runSynchronization(showProgress);

            long endTime = System.currentTimeMillis();

            if (success)
            {
               AppLogger.debug("MLIBRO", "SYNCHRO ALL: success");
               AppLogger.debug("MLIBRO", "SYNCHRO ALL time: " + (endTime - startTime));
               if (this.showProgress)
               {
                  AndroidUtils.showToast(this.context, this.handler, R.string.synchronization_success);
               }
            }
            else
            {
               AppLogger.debug("MLIBRO", "SYNCHRO ALL: failed");
               if (this.showProgress)
               {
                  AndroidUtils.showToast(this.context, this.handler, R.string.synchronization_problem);
               }
            }
         }
         else
         {
            AppLogger.debug("MLIBRO", "SYNCHRO ALL: no connection");
         }
      }
      catch (Exception e)
      {
         // An exception raised here, for example by the ping or the login, skips both toasts; only
         // the broadcast in finally follows.
         new NorretixException(e);
      }
      finally
      {
         // Sent on every path, so listeners hear about the end of the run whether it succeeded,
         // failed or threw.
         AndroidUtils.sendLocalBroadcast(this.context, new Intent("mlibro.action.synchro.all.data.finished"));
      }
   }
}

/*
 * Opens a lesson link. If the lesson's start file is on the device, the lesson is launched from
 * its start with a lesson sync item. Otherwise a confirmation dialog is shown, and confirming it
 * opens the lesson's view address with an ACTION_VIEW intent.
 */
package pl.garrevo.mlibro.sync;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import app.util.AppLogger;
import pl.garrevo.lib.ui.DialogHelper;
import pl.garrevo.mlibro.model.ItemType;
import pl.garrevo.mlibro.model.Lesson;
import pl.garrevo.mlibro.model.LessonLink;
import pl.garrevo.mlibro.model.SyncItem;

public class LessonLinkLauncher {

    private LessonLink lessonItem;
    private Context context;

    public LessonLinkLauncher(Context context, LessonLink lessonItem) {
        this.context = context;
        this.lessonItem = lessonItem;
    }

    private void startLessonSynchro(Lesson lesson) {
        // The sync item is keyed by the lesson's id with type LESSON, so progress is tracked for
        // the lesson itself.
        SyncItem syncItem = new SyncItem(ItemType.LESSON, lesson.getId());
        LessonLauncher launcher = new LessonLauncher(context, lesson, syncItem);
        launcher.launchFromStart();
    }

    private void openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        context.startActivity(intent);
    }

    public void viewLesson() {
        Lesson lesson = new Lesson(lessonItem.getLessonId());
        // The lesson object is built only from the link's lesson id; whether its start file exists
        // decides between playing it and offering the web view.
        if (lesson.hasStartFile()) {
            startLessonSynchro(lesson);
        } else {
            String title = lessonItem.getTitle();
            // Built before the dialog and held in a final local, so the click listener can open it
            // later.
            final String url = lessonItem.buildViewUrl(context);
            String message = "Do you want to view lesson:\n" + title;
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AppLogger.debug("MLIBRO", "QR_CODE url: " + url);
                    openUrl(url);
                }
            };
            // No listener is given for closing the dialog.
            DialogInterface.OnClickListener closeListener = null;
            DialogHelper.buildDialog(context, "View Lesson", message, listener, closeListener).show();
        }
    }
}

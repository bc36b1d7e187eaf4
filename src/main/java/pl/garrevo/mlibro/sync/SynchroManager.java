/*
 * Offline queue for results that have to reach the server, kept in preferences under keys that
 * carry the user's uuid. The store methods add ids to sets: assignment statuses, per-ItemType
 * state and score pairs, and essays, whose texts are kept under their own keys. synchronize drains
 * the queue in a fixed order and removes an id only after the server has handled it, so failed ids
 * wait for the next run. The parse methods load server data through DataSync and log how long
 * parsing took.
 */
package pl.garrevo.mlibro.sync;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import norretix.exception.NorretixException;
import norretix.upload.StringXmlUploader;
import norretix.model.Request;
import app.util.AppLogger;
import app.util.PreferenceStore;
import pl.garrevo.mlibro.api.ChapterBundle;
import pl.garrevo.mlibro.api.ChapterGroupSet;
import pl.garrevo.mlibro.api.CrossResourceItem;
import pl.garrevo.mlibro.api.EbookList;
import pl.garrevo.mlibro.api.LessonTable;
import pl.garrevo.mlibro.data.DataSync;
import pl.garrevo.mlibro.data.FileDataLoader;
import pl.garrevo.mlibro.data.RecordCounter;
import pl.garrevo.mlibro.model.Assignment;
import pl.garrevo.mlibro.model.AssignmentStatus;
import pl.garrevo.mlibro.model.Course;
import pl.garrevo.mlibro.model.ItemType;
import pl.garrevo.mlibro.model.Lesson;
import pl.garrevo.mlibro.model.ScoreReport;
import pl.garrevo.mlibro.model.StateXmlItem;
import pl.garrevo.mlibro.request.AssignmentDetailsRequest;
import pl.garrevo.mlibro.request.AssignmentStateRequest;
import pl.garrevo.mlibro.request.AssignmentsRequest;
import pl.garrevo.mlibro.request.CollectionVersionRequest;
import pl.garrevo.mlibro.request.ContentRequest;
import pl.garrevo.mlibro.request.CrossResourcePathRequest;
import pl.garrevo.mlibro.endpoint.UploadableSource;
import pl.garrevo.mlibro.util.DownloadTaskFactory;
import pl.garrevo.mlibro.sync2.AssignmentTextSync;

public class SynchroManager {

    /**
     * Like the other parse methods, it passes a null token to the request, and the cast assumes
     * DataSync returns this request's model type.
     */
    public static ChapterBundle parseAssignmentDetails(Context context, String assignmentId) {
        AssignmentDetailsRequest request = new AssignmentDetailsRequest(null, assignmentId);
        DataSync source = new DataSync(context, request);
        long t1 = System.currentTimeMillis();
        ChapterBundle details = (ChapterBundle) source.loadData();
        AppLogger.debug("MLIBRO", "ASSIGNMENT_DETAILS_PARSING time: " + (System.currentTimeMillis() - t1));
        return details;
    }

    public static ArrayList<Assignment> getAssignments(Context context) {
        EbookList ebookList = parseAssignments(context);
        return ebookList.getItems();
    }

    public static EbookList parseAssignments(Context context) {
        AssignmentsRequest request = new AssignmentsRequest(null);
        DataSync source = new DataSync(context, request);
        long t1 = System.currentTimeMillis();
        EbookList ebookList = (EbookList) source.loadData();
        AppLogger.debug("MLIBRO", "ASSIGNMENTS_PARSING time: " + (System.currentTimeMillis() - t1));
        return ebookList;
    }

    public static ChapterGroupSet parseContents(Context context) {
        ContentRequest request = new ContentRequest(null);
        DataSync source = new DataSync(context, request);
        long t1 = System.currentTimeMillis();
        ChapterGroupSet groupSet = (ChapterGroupSet) source.loadData();
        AppLogger.debug("MLIBRO", "CONTENT_PARSING time: " + (System.currentTimeMillis() - t1));
        return groupSet;
    }

    /**
     * Matches ids without regard to case and returns null when there is no list or no match.
     */
    public static Course findCourseById(Context context, String courseId) {
        ArrayList<Course> courses = parseContents(context).flattenChapters();
        if (courses != null) {
            for (Course c : courses) {
                if (c.getId().equalsIgnoreCase(courseId))
                    return c;
            }
        }
        return null;
    }

    public static CrossResourceItem parseCrossResources(Context context) {
        CrossResourcePathRequest request = new CrossResourcePathRequest(null, null);
        DataSync source = new DataSync(context, request);
        long t1 = System.currentTimeMillis();
        CrossResourceItem item = (CrossResourceItem) source.loadData();
        AppLogger.debug("MLIBRO", "CROSS_RESOURCE__PARSING time: " + (System.currentTimeMillis() - t1));
        return item;
    }

    /**
     * Unlike the other keys, this one has no uuid: id "42" maps to "essay_42".
     */
    private static String essayKey(Context context, String assignmentId) {
        return "essay_" + assignmentId;
    }

    private static String essayListKey(Context context) {
        return "essay_list." + UserPreferences.getUuid(context);
    }

    /**
     * A status key "k" with uuid "u" becomes "k.u", so every user has a separate queue; synchroKey
     * builds its keys the same way from the type's value.
     */
    private static String statusKey(Context context, AssignmentStatus status) {
        return status.getStatusKey() + "." + UserPreferences.getUuid(context);
    }

    private static String synchroKey(Context context, ItemType synchroType) {
        return synchroType.getValue() + "." + UserPreferences.getUuid(context);
    }

    /**
     * Returns null both when the table fails to load and when the lesson is not in it.
     */
    public static Lesson getTableEntry(Context context, String collectionId, String lessonId) {
        LessonTable lessonTable = parseTable(context, collectionId);
        Lesson lesson = null;
        if (lessonTable != null) {
            lesson = lessonTable.findLesson(lessonId);
        }
        return lesson;
    }

    public static LessonTable parseTable(Context context, String collectionId) {
        CollectionVersionRequest request = new CollectionVersionRequest(null, collectionId);
        DataSync source = new DataSync(context, request);
        long t1 = System.currentTimeMillis();
        LessonTable lessonTable = (LessonTable) source.loadData();
        AppLogger.debug("MLIBRO", "TABLE_PARSING time: " + (System.currentTimeMillis() - t1));
        return lessonTable;
    }

    /**
     * The three item-type sets count only when they are non-empty. The essay list and the status
     * sets count whenever they exist at all.
     */
    public static boolean hasStoredSynchro(Context context) {
        boolean hasSynchro = false;
        ItemType[] itemTypes = new ItemType[]{ItemType.ASSIGNMENT, ItemType.LESSON, ItemType.EBOOK};
        for (ItemType type : itemTypes) {
            Set<String> items = PreferenceStore.getStringSet(context, synchroKey(context, type));
            if (items != null && !items.isEmpty()) {
                hasSynchro = true;
                break;
            }
        }
        // Assignment states and texts count too, or one queued without a lesson result is never sent.
        hasSynchro = hasSynchro || PreferenceStore.getStringSet(context, essayListKey(context)) != null
                || PreferenceStore.getStringSet(context, statusKey(context, AssignmentStatus.ONGOING)) != null
                || PreferenceStore.getStringSet(context, statusKey(context, AssignmentStatus.SUBMITTED)) != null;
        AppLogger.debug("MLIBRO", "SYNCHRO hasStoredSynchro: " + hasSynchro);
        return hasSynchro;
    }

    /**
     * After a 200 the id leaves the essay list and its text is deleted. Any other code keeps both,
     * and the next sendEssays run sends them again.
     */
    private static boolean sendStoredEssay(Context context, String assignmentId) {
        String essayKey = essayKey(context, assignmentId);
        String text = PreferenceStore.getString(context, essayKey);
        AssignmentTextSync textSender = new AssignmentTextSync(context, assignmentId);
        int code = textSender.sendText(text);
        boolean sent = code == 200;
        if (sent) {
            PreferenceStore.removeFromStringSet(context, essayListKey(context), assignmentId);
            PreferenceStore.remove(context, essayKey);
            AppLogger.debug("MLIBRO", "ESSAY STORED: " + essayKey + "; assignmentId: " + assignmentId);
        } else {
            AppLogger.debug("MLIBRO", "ESSAY STILL STORED: " + essayKey + "; assignmentId: " + assignmentId);
        }
        return sent;
    }

    /**
     * Both the state file and the score file are read from local storage. If either is missing,
     * nothing is uploaded, false is returned and the id stays queued. Both uploads are attempted
     * even when the first one fails.
     */
    private static boolean sendSynchroItem(Context context, ItemType synchroType, String synchroItemId) {
        String key = synchroKey(context, synchroType);
        UploadableSource webFile = synchroType.createStateSource(synchroItemId);
        FileDataLoader syncSource = new FileDataLoader(context, webFile);
        StateXmlItem syncData = (StateXmlItem) syncSource.loadIfAvailable(false);
        UploadableSource dataFile = synchroType.createScoreSource(synchroItemId);
        FileDataLoader source = new FileDataLoader(context, dataFile);
        ScoreReport score = (ScoreReport) source.loadIfAvailable(false);
        boolean uploaded = false;
        if (syncData != null && score != null) {
            Request request = DownloadTaskFactory.createTask(context, webFile.getSaveUrl());
            request.setContent(syncData.asXml());
            Request request2 = DownloadTaskFactory.createTask(context, dataFile.getSaveUrl());
            request2.setContent(score.asXml());
            int responseCode = new StringXmlUploader().upload(request);
            int responseCode2 = new StringXmlUploader().upload(request2);
            // both 200 and 400 count as handled
            uploaded = responseCode == 200 || responseCode == 400;
            uploaded = uploaded && (responseCode2 == 200 || responseCode2 == 400);

            if (uploaded) {
                PreferenceStore.removeFromStringSet(context, key, synchroItemId);
                AppLogger.debug("MLIBRO", "SYNCHRO REMOVED: synchroType: " + key + "; synchroItemId: " + synchroItemId);
            } else {
                AppLogger.debug("MLIBRO", "SYNCHRO STILL STORED: synchroType: " + key + " ; synchroItemId: " + synchroItemId);
            }
        }
        return uploaded;
    }

    /**
     * Each assignment id gets its own status request with the user's token. Only a 200 removes the
     * id, so one failure does not stop the rest.
     */
    private static void sendStatusItems(Context context, AssignmentStatus status) {
        String key = statusKey(context, status);
        Set<String> statusSet = PreferenceStore.getStringSet(context, key);
        if (statusSet != null) {
            // Iterates over a copy, so removeFromStringSet calls during the loop do not change the
            // set being walked.
            Set<String> assignmentIds = new HashSet<>(statusSet);
            AppLogger.debug("MLIBRO", "SYNCHRO SEND: statusType: " + key + "; size: " + assignmentIds.size());
            String token = UserPreferences.getToken(context);
            String intStatus = status.getCode();
            RecordCounter counter;
            for (String assignmentId : assignmentIds) {
                AssignmentStateRequest request = new AssignmentStateRequest(token, assignmentId, intStatus);
                counter = new RecordCounter(context, request);
                int responseCode = counter.send();
                if (responseCode == 200) {
                    PreferenceStore.removeFromStringSet(context, key, assignmentId);
                    AppLogger.debug("MLIBRO", "SYNCHRO REMOVED: statusType: " + key + "; assignmentId: " + assignmentId);
                } else {
                    AppLogger.debug("MLIBRO", "SYNCHRO STILL STORED: statusType: " + key + "; assignmentId: " + assignmentId);
                }
            }
        } else {
            AppLogger.debug("MLIBRO", "SYNCHRO NO STORED: statusType: " + key);
        }
    }

    /**
     * Returns false if any essay failed, but synchronize ignores this result.
     */
    private static boolean sendEssays(Context context) {
        String key = essayListKey(context);
        Set<String> statusSet = PreferenceStore.getStringSet(context, key);
        boolean sentAll = true;
        if (statusSet != null) {
            AppLogger.debug("MLIBRO", "ESSAYS SEND: " + key + "; size: " + statusSet.size());
            for (String assignmentId : statusSet) {
                boolean sent = sendStoredEssay(context, assignmentId);
                if (!sent)
                    sentAll = false;
            }
        } else {
            AppLogger.debug("MLIBRO", "ESSAYS NO STORED: " + key);
        }
        return sentAll;
    }

    /**
     * A missing set counts as all sent, so an empty queue yields true.
     */
    private static boolean sendSynchroItems(Context context, ItemType synchroType) {
        String key = synchroKey(context, synchroType);

        Set<String> synchroSet = PreferenceStore.getStringSet(context, key);
        boolean sentAll = true;
        if (synchroSet != null) {
            Set<String> synchroItemIds = new HashSet<>(synchroSet);
            AppLogger.debug("MLIBRO", "SYNCHRO SEND synchroType: " + key + "; size: " + synchroItemIds.size());
            for (String synchroItemId : synchroItemIds) {
                boolean sent = sendSynchroItem(context, synchroType, synchroItemId);
                if (!sent)
                    sentAll = false;
            }
        } else {
            AppLogger.debug("MLIBRO", "SYNCHRO NO STORED: synchroType: " + key);
        }
        return sentAll;
    }

    /**
     * Sends ONGOING statuses first, then the state and score items, then SUBMITTED statuses, then
     * essays. The result reflects only the three item-type sends; status and essay failures stay
     * queued without changing it. Any exception yields false.
     */
    public static boolean synchronize(Context context) {
        boolean synchroSent = false;
        try {
            sendStatusItems(context, AssignmentStatus.ONGOING);
            boolean sent1 = sendSynchroItems(context, ItemType.ASSIGNMENT);
            boolean sent2 = sendSynchroItems(context, ItemType.LESSON);
            boolean sent3 = sendSynchroItems(context, ItemType.EBOOK);
            sendStatusItems(context, AssignmentStatus.SUBMITTED);
            sendEssays(context);
            synchroSent = sent1 && sent2 && sent3;
        } catch (Exception e) {
            new NorretixException(e);
        }
        return synchroSent;
    }

    /**
     * Adding an id that is already in the set leaves the set unchanged.
     */
    public static void storeStatus(Context context, AssignmentStatus status, String assignmentId) {
        String key = statusKey(context, status);
        PreferenceStore.addToStringSet(context, key, assignmentId);
        AppLogger.debug("MLIBRO", "SYNCHRO STORED statusType: " + key + "; assignmentId: " + assignmentId);
    }

    /**
     * A second essay for the same assignment overwrites the stored text, while the list keeps a
     * single id.
     */
    public static void storeEssay(Context context, String text, String assignmentId) {
        String key = essayListKey(context);
        PreferenceStore.addToStringSet(context, key, assignmentId);
        String essayKey = essayKey(context, assignmentId);
        PreferenceStore.putString(context, essayKey, text);
        AppLogger.debug("MLIBRO", "ESSAY STORED: " + essayKey + "; assignmentId: " + assignmentId);
    }

    /**
     * The id is only queued. Its state and score files have to exist locally when synchronize
     * runs, or it stays queued.
     */
    public static void storeSynchro(Context context, ItemType itemType, String selectedItem) {
        String selectedKey = synchroKey(context, itemType);
        PreferenceStore.addToStringSet(context, selectedKey, selectedItem);
        AppLogger.debug("MLIBRO", "SYNCHRO STORED synchroType: " + selectedKey + "; synchroItemId: " + selectedItem);
    }
}

/*
 * Triggers server downloads for contents, assignments, cross-resource paths and per-course tables.
 * Each call builds a fresh DataSync from a request and the access token stored by UserPreferences.
 * The boolean methods report success only for a 200 response, while getStatus and getServerCode
 * return the raw code. The instance holds only the Context that is passed to each DataSync and
 * loader.
 */
package pl.garrevo.mlibro.sync;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

import app.util.AndroidUtils;
import pl.garrevo.mlibro.data.DataSync;
import pl.garrevo.mlibro.data.FileDataLoader;
import pl.garrevo.mlibro.endpoint.InstancesSource;
import pl.garrevo.mlibro.model.Course;
import pl.garrevo.mlibro.request.AssignmentDetailsRequest;
import pl.garrevo.mlibro.request.AssignmentsRequest;
import pl.garrevo.mlibro.request.CollectionVersionRequest;
import pl.garrevo.mlibro.request.ContentRequest;
import pl.garrevo.mlibro.request.DefaultServerRequest;
import pl.garrevo.mlibro.request.CrossResourcePathRequest;

public class RemoteSync {
    private Context context;

    public RemoteSync(Context context) {
        this.context = context;
    }

    /**
     * Returns whatever DataSync.fetch gives, without mapping it to true or false.
     */
    public int getStatus() {
        DefaultServerRequest request = new DefaultServerRequest(context);
        DataSync httpDataSync = new DataSync(context, request);
        return httpDataSync.fetch();
    }

    /**
     * Reads the code from a FileDataLoader over the instances source, not from a DataSync request.
     */
    public int getServerCode() {
        InstancesSource source = new InstancesSource();
        FileDataLoader fileDataLoader = new FileDataLoader(context, source);
        return fileDataLoader.getResponseCode();
    }

    public boolean fetchCrossResourcePath(String path) {
        // The token is read on every call, so a token saved by a login in between is picked up.
        String token = UserPreferences.getToken(context);
        CrossResourcePathRequest request = new CrossResourcePathRequest(token, path);
        DataSync httpDataSync = new DataSync(context, request);
        return httpDataSync.fetch() == 200;
    }

    public boolean fetchContents() {
        String token = UserPreferences.getToken(context);
        ContentRequest request = new ContentRequest(token);
        DataSync httpDataSync = new DataSync(context, request);
        return httpDataSync.fetch() == 200;
    }

    public boolean fetchAssignmentDetails(String assignmentId) {
        String token = UserPreferences.getToken(context);
        AssignmentDetailsRequest request = new AssignmentDetailsRequest(token, assignmentId);
        DataSync httpDataSync = new DataSync(context, request);
        return httpDataSync.fetch() == 200;
    }

    public boolean fetchAssignments() {
        String token = UserPreferences.getToken(context);
        AssignmentsRequest request = new AssignmentsRequest(token);
        DataSync httpDataSync = new DataSync(context, request);
        return httpDataSync.fetch() == 200;
    }

    /**
     * Sends one request per course and carries on after a failure, so one bad course does not stop
     * the rest. A broadcast goes out after each successful course, not once at the end; e.g. three
     * courses with the second failing give two broadcasts and a false result. An empty list
     * returns true.
     */
    public boolean fetchTables(ArrayList<Course> courses) {
        boolean allSuccess = true;
        String token = UserPreferences.getToken(context);
        for (Course course : courses) {
            CollectionVersionRequest request = new CollectionVersionRequest(token, course.getId());
            DataSync httpDataSync = new DataSync(context, request);
            boolean success = httpDataSync.fetch() == 200;
            if (success) {
                AndroidUtils.sendLocalBroadcast(context, new Intent("mlibro.action.synchro.tables.finished"));
            } else {
                allSuccess = false;
            }
        }
        return allSuccess;
    }
}

/*
 * Keeps one assignment's attachments in step between the server and the local details file.
 * attachFile and clearFiles send the attachment list through RecordCounter and count as success
 * only on status 200. uploadFile pushes the file content through UploadDialog. resetFiles and
 * saveFile rewrite the "files" array of the JSON that AssignmentDetailsRequest loads. Each
 * instance is bound to one assignmentId, which every request it builds uses.
 */
package pl.garrevo.mlibro.sync2;

import android.content.Context;
import android.net.Uri;

import app.util.AppLogger;
import app.util.JsonUtils;

import norretix.exception.NorretixException;
import norretix.model.Request;
import norretix.upload.UploadDialog;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.garrevo.mlibro.data.RecordCounter;
import pl.garrevo.mlibro.api.FileAttachment;
import pl.garrevo.mlibro.request.AssignmentDetailsRequest;
import pl.garrevo.mlibro.request.AssignmentFilesRequest;
import pl.garrevo.mlibro.request.FileUploadRequest;
import pl.garrevo.mlibro.sync.UserPreferences;
import pl.garrevo.mlibro.util.DownloadTaskFactory;

/**
 * Per-assignment attachment sync: server calls go through RecordCounter, local changes go to the
 * assignment details file.
 */
public class AssignmentFileSync
{
	private Context context;
	private String assignmentId;


	public AssignmentFileSync(Context context, String assignmentId)
	{
		this.context = context;
		this.assignmentId = assignmentId;
	}


	/**
	 * Builds {"files":[{"id":...,"name":...}]} with each id parsed as a long. For example, id "42"
	 * and name "a.pdf" give {"files":[{"id":42,"name":"a.pdf"}]}, and an empty list gives
	 * {"files":[]}. A non-numeric id or a null list ends in the catch, and the method returns
	 * null.
	 */
	public static String toFilesJson(ArrayList<FileAttachment> files)
	{
	    try
		{
			JSONArray array = new JSONArray();
			for (FileAttachment file : files)
			{
				JSONObject object = new JSONObject();
				object.put("id", Long.parseLong(file.getId()));
				object.put("name", file.getName());
				array.put(object);
			}
			JSONObject wrapper = new JSONObject();
			wrapper.put("files", array);
			return wrapper.toString();
		}
		catch (Exception ex)
		{}
		return null;
	}


	/**
	 * Sends a single-file list and counts as success only when send returns exactly 200.
	 */
	public boolean attachFile(Uri resultUri, String id)
	{
		String token = UserPreferences.getToken(context);
		ArrayList<FileAttachment> files = new ArrayList<>();
		// The attachment's id is "/file/serve/" plus id, and its name is the last segment of the
		// Uri path. A Uri with no path makes new File throw, and nothing here catches it.
		files.add(new FileAttachment("/file/serve/" + id, id, new File(resultUri.getPath()).getName()));
		AssignmentFilesRequest request = new AssignmentFilesRequest(token, assignmentId, files);
		return new RecordCounter(context, request).send() == 200;
	}


	/**
	 * Sending an empty list is how all attachments of the assignment are removed.
	 */
	public boolean clearFiles()
	{
		String token = UserPreferences.getToken(context);
		ArrayList<FileAttachment> files = new ArrayList<>();
		AssignmentFilesRequest request = new AssignmentFilesRequest(token, assignmentId, files);
		return new RecordCounter(context, request).send() == 200;
	}


	public String uploadFile(Uri uri)
	{
		String token = UserPreferences.getToken(context);
		Request request = DownloadTaskFactory.createTaskForItem(new FileUploadRequest(token));
		// Returns whatever UploadDialog.upload gives back for the wrapped FileUploadRequest,
		// unchanged.
		return new UploadDialog(context).upload(request, uri);
	}


	public void resetFiles()
	{
		try
		{
			AssignmentDetailsRequest request = new AssignmentDetailsRequest(null, assignmentId);
			JSONObject files = request.loadJson();
			if (files != null)
			{
				// Replaces the array rather than removing the key, so readers still find an empty
				// "files" list. A null load skips the write and only logs a warning.
				files.put("files", new JSONArray());
				JsonUtils.writeJsonToFile(files, request.getFile());
				AppLogger.debug("MLIBRO", "SYNCHRO assignments_file_save: " + request.getFile().getName());
			}
			else
			{
				AppLogger.warn("MLIBRO", "SYNCHRO assignments_file_save_error: " + request.getFile().getName
						());
			}
		}
		catch (Exception ex)
		{
			new NorretixException(ex);
		}
	}


	public void saveFile(Uri resultUri, String id)
	{
		try
		{
			AssignmentDetailsRequest request = new AssignmentDetailsRequest(null, assignmentId);
			JSONObject files = request.loadJson();
			if (files != null)
			{
				JSONObject file = new JSONObject();
				// The id is parsed before anything is written, so a non-numeric id throws into the
				// catch and leaves the file unchanged.
				file.put("file_id", Long.parseLong(id));
				file.put("id", "/file/serve/" + id);
				file.put("name", new File(resultUri.getPath()).getName());
				JSONArray array = new JSONArray();
				array.put(file);
				// The one-element array replaces any earlier list, in the same way attachFile
				// sends a single-file list. For example, id "42" and path "/x/a.pdf" store
				// {"file_id":42,"id":"/file/serve/42","name":"a.pdf"}.
				files.put("files", array);
				JsonUtils.writeJsonToFile(files, request.getFile());
				AppLogger.debug("MLIBRO", "SYNCHRO assignments_file_save: " + request.getFile().getName());
			}
			else
			{
				AppLogger.warn("MLIBRO", "SYNCHRO assignments_file_save_error: " + request.getFile().getName
						());
			}
		}
		catch (Exception ex)
		{
			new NorretixException(ex);
		}
	}
}

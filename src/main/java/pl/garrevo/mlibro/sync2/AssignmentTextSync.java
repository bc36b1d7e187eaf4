/*
 * Carries one assignment's essay text to three places: sendText posts it and returns
 * RecordCounter's status as is, storeText hands it to SynchroManager, and saveText writes it into
 * the details JSON loaded by AssignmentDetailsRequest.
 */
package pl.garrevo.mlibro.sync2;

import android.content.Context;

import app.util.AppLogger;
import app.util.JsonUtils;

import norretix.exception.NorretixException;

import org.json.JSONObject;

import pl.garrevo.mlibro.data.RecordCounter;
import pl.garrevo.mlibro.request.AssignmentDetailsRequest;
import pl.garrevo.mlibro.request.AssignmentTextRequest;
import pl.garrevo.mlibro.sync.SynchroManager;
import pl.garrevo.mlibro.sync.UserPreferences;

/**
 * Per-assignment essay sync: sends the text, stores it through SynchroManager, and writes it into the
 * local details file.
 */
public class AssignmentTextSync
{
	private Context context;
	private String assignmentId;


	public AssignmentTextSync(Context context, String assignmentId)
	{
		this.context = context;
		this.assignmentId = assignmentId;
	}


	public int sendText(String text)
	{
		String token = UserPreferences.getToken(context);
		AssignmentTextRequest req = new AssignmentTextRequest(token, assignmentId, text);
		return new RecordCounter(context, req).send();
	}


	public void storeText(String text)
	{
		SynchroManager.storeEssay(context, text, assignmentId);
	}


	public void saveText(String essayText)
	{
	    try
		{
			AssignmentDetailsRequest request = new AssignmentDetailsRequest(null, assignmentId);
			JSONObject text = request.loadJson();
			if (text != null)
			{
				// Read-modify-write: only "text" is set, and the other keys of the loaded object
				// are written back as they were. A null load logs a warning and writes nothing,
				// and any exception is caught below.
				text.put("text", essayText);
				JsonUtils.writeJsonToFile(text, request.getFile());
				AppLogger.debug("MLIBRO", "SYNCHRO assignments_text_save: " + request.getFile().getName());
			}
			else
			{
				AppLogger.warn("MLIBRO", "SYNCHRO assignments_text_save_error: " +
						request.getFile().getName());
			}
		}
		catch (Exception ex)
		{
			new NorretixException(ex);
		}
	}
}

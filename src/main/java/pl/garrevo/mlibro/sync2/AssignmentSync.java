package pl.garrevo.mlibro.sync2;

import android.content.Context;

import app.util.AppLogger;
import app.util.JsonUtils;

import norretix.exception.NorretixException;

import org.json.JSONObject;

import pl.garrevo.mlibro.data.RecordCounter;
import pl.garrevo.mlibro.model.AssignmentStatus;
import pl.garrevo.mlibro.model.ScoreReport;
import pl.garrevo.mlibro.request.AssignmentStateRequest;
import pl.garrevo.mlibro.request.AssignmentsRequest;
import pl.garrevo.mlibro.sync.SynchroManager;
import pl.garrevo.mlibro.sync.UserPreferences;

/**
 * Per-assignment sync: sends progress, stores status locally, and patches this assignment's
 * entry in the shared assignments JSON file.
 */
public class AssignmentSync
{
	private Context context;
	private String assignmentId;


	public AssignmentSync(Context context, String assignmentId)
	{
		this.context = context;
		this.assignmentId = assignmentId;
	}


	/**
	 * Returns whatever RecordCounter.send reports for the state request; callers compare
	 * it themselves.
	 */
	public int sendProgress(String json)
	{
		String token = UserPreferences.getToken(context);
		AssignmentStateRequest req = new AssignmentStateRequest(token, assignmentId, json);
		return new RecordCounter(context, req).send();
	}


	public void storeAssignment(String state)
	{
		AssignmentStatus status = AssignmentStatus.fromCode(state);
		SynchroManager.storeStatus(context, status, assignmentId);
	}


	/**
	 * Rewrites the whole assignments file after setting four score fields on the entry whose id
	 * matches assignmentId; if no entry matches, nothing is written and only a warning is logged.
	 */
	public void saveScore(ScoreReport scoreReport)
	{
		try
		{
			AssignmentsRequest filereq = new AssignmentsRequest();
			JSONObject allAssignmentsJson = filereq.loadJson();
			String assignmentName = "assignment";
			String attrName = "assignments";
			String itemId = assignmentId;
			// The lookup is keyed by assignmentId, so the score lands only on this assignment.
			JSONObject assignmentJson = JsonUtils.findJsonObject(allAssignmentsJson, attrName, assignmentName, itemId);
			if (assignmentJson != null)
			{
				assignmentJson.put("score", scoreReport.getScoreText());
				assignmentJson.put("errors-count", scoreReport.getErrorsCount());
				assignmentJson.put("checks-count", scoreReport.getChecksCount());
				assignmentJson.put("mistake-count", scoreReport.getMistakeCount());
				JsonUtils.writeJsonToFile(allAssignmentsJson, filereq.getFile());
				AppLogger.debug("MLIBRO", "SYNCHRO assignments_score_save: " + filereq.getFile().getName());
			}
			else
			{
				AppLogger.warn("MLIBRO", "SYNCHRO assignments_score_save_error: " + filereq.getFile().getName());
			}
		}
		catch (Exception ex)
		{
			// The exception is wrapped but not thrown, so a failed load or write leaves the caller
			// with no signal.
			new NorretixException(ex);
		}
	}


	/**
	 * Same read-modify-write as saveScore, but only "state" is changed. The entry is found by
	 * "assignment_id" and the state written to "state", the keys AssignmentParser reads.
	 */
	public void saveStatus(String code)
	{
	    try
		{
			AssignmentsRequest request = new AssignmentsRequest();
			JSONObject files = request.loadJson();
			String assignmentName = "assignment_id";
			String attrName = "assignments";
			String itemId = assignmentId;
			JSONObject assignmentObject = JsonUtils.findJsonObject(files, attrName, assignmentName, itemId);
			if (assignmentObject != null)
			{
				assignmentObject.put("state", code);
				JsonUtils.writeJsonToFile(files, request.getFile());
				AppLogger.debug("MLIBRO", "SYNCHRO assignments_status_save: " + request.getFile().getName());
			}
			else
			{
				AppLogger.warn("MLIBRO", "SYNCHRO assignments_status_save_error: " +
						request.getFile().getName());
			}
		}
		catch (Exception ex)
		{
			new NorretixException(ex);
		}
	}
}

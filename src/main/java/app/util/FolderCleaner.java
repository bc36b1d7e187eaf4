/*
 * Deletes a folder tree and reports whether it finished, optionally showing a progress dialog
 * while it runs; the dialog requires the context to be an Activity.
 */
package app.util;

import android.app.Activity;
import android.content.Context;

import norretix.exception.NorretixException;

import java.io.File;

import pl.garrevo.lib.ui.ProgressDialog;

public class FolderCleaner {
	
	public static boolean deleteFolder(Context context, File folder, boolean showProgress) {
		ProgressDialog progress=null;
		try {
			if (showProgress) {
				progress = new ProgressDialog((Activity)context);
				progress.show();				
			}
			int files = FileUtils.deleteRecursively(folder);
			AppLogger.info("NORRETIX", "DELETE folder: " + folder.getPath());
			AppLogger.info("NORRETIX", "DELETE folder_files: " + files);
			
			// Returns true even when some entries could not be deleted; only an exception gives
			// false.
			return true;
		} catch (Exception e) {
			new NorretixException(e);
			return false;
		} 
		finally{
			// Dismissed in finally so the dialog closes on both the success and the failure path.
			if(showProgress)
				if(progress != null)
					progress.dismiss();
		}
	}
	
}

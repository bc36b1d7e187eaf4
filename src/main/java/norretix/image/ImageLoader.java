/*
 * Fills ImageViews from URLs through one shared instance that runs at most one download per URL at
 * a time. loadImage and queueImage, both synchronized, either draw the Request's local file at
 * once or add the view to pendingRequests under the URL. They start a DownloadTask only when the
 * URL has no entry yet. When the task ends, onPostExecute draws the downloaded file into every
 * waiting view and drops the URL's entry; on failure it only drops the entry. fitViewToBitmap is a
 * separate helper that fits a view's layout size to a bitmap's aspect ratio.
 */
package norretix.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import app.download.RedirectingDownloader;
import app.util.AppLogger;
import app.util.NetworkUtils;
import norretix.exception.NorretixException;
import norretix.model.Request;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

public class ImageLoader {

	// class variables
	
	private static ImageLoader instance;
	
	
	// instance variables
	
	private Context context;
	
	/**
	 * Keyed by URL, so views waiting for the same URL share one download and one list.
	 */
	private Map<String, ArrayList<ViewRequest>> pendingRequests;
	
	
	// constructor
	
	private ImageLoader(Context context) {

		this.context = context;
		// A TreeMap orders its keys by String comparison, so a null URL cannot be used as a key.
		this.pendingRequests = new TreeMap<String, ArrayList<ViewRequest>>();
	}
	
	
	// class methods
	
	public static void fitViewToBitmap(Bitmap bitmap, ImageView view) {
		
		int bw = bitmap.getWidth();
		int bh = bitmap.getHeight();
		
		// The wider side keeps the view's layout width and scales the height by the bitmap ratio;
		// e.g. a 200x100 bitmap in a view 300 wide gets a height of 0.5 * 300 = 150.
		if (bh < bw) {
			float rh = (float)bitmap.getHeight() / (float)bitmap.getWidth();
			view.getLayoutParams().height = (int)(rh * view.getLayoutParams().width);
		}
		
		// The taller side keeps the layout height and scales the width; e.g. a 100x200 bitmap in a
		// view 300 high gets a width of 150.
		if (bh > bw) {
			float rw = (float)bitmap.getWidth() / (float)bitmap.getHeight();
			view.getLayoutParams().width = (int)(rw * view.getLayoutParams().height);
		}
		
		// For a square bitmap, the larger layout side is cut down to the smaller one.
		if (bh == bw) {
			
			if (view.getLayoutParams().width > view.getLayoutParams().height) view.getLayoutParams().width = view.getLayoutParams().height;
			else view.getLayoutParams().height = view.getLayoutParams().width;
		}
	}
	
	public static ImageLoader getInstance(Context context) {
		
		// The first caller's context is kept; contexts passed to later calls are ignored.
		if (instance == null) {
			instance = new ImageLoader(context);
		}
		return instance;
	}

	
	// instance methods
	
	private synchronized void loadImage(Request request, ImageView view, boolean scaleBasedOnDensity, boolean autoOrientation) {
		
		String  url  = request.getUrl();
		File    file = request.getFile();
		// An entry for the URL means a download is already running, and that wins over any copy of
		// the file already on disk.
		boolean downloading = pendingRequests.containsKey(url);

		// The cached file is shown with no network call; a missing file or a running download
		// sends the view to the pending list instead.
		if (!downloading && file.exists()) {
			
	        app.util.ImageLoader.loadImageInto(context, view, file, scaleBasedOnDensity, autoOrientation, false);
		}
		else {
			
			ViewRequest viewRequest = new ViewRequest(view, scaleBasedOnDensity, autoOrientation);
			
			if (downloading) {
				
				// The view joins the running download and is filled when it completes, with no
				// second task.
				pendingRequests.get(url).add(viewRequest);
			}
			else {
				
				ArrayList<ViewRequest> list = new ArrayList<ViewRequest>();
				list.add(viewRequest);
				// The entry is stored before the task starts, so a later call for the same URL
				// finds it and does not download again.
				pendingRequests.put(url, list);

		    	new DownloadTask().executeOnExecutor(DownloadTask.THREAD_POOL_EXECUTOR, request);
			}
		}
	}
	
	
	// shows a cached file at once and still fetches a fresh copy
	private synchronized void queueImage(Request request, ImageView view, boolean scaleBasedOnDensity, boolean autoOrientation) {
		
		String  url  = request.getUrl();
		File    file = request.getFile();
		boolean downloading = pendingRequests.containsKey(url);

		// Unlike loadImage there is no else branch: the cached file is drawn, and the view is
		// still registered so the fresh download redraws it.
		if (!downloading && file.exists()) {
			
	        app.util.ImageLoader.loadImageInto(context, view, file, scaleBasedOnDensity, autoOrientation, false);
		}
		
		ViewRequest viewRequest = new ViewRequest(view, scaleBasedOnDensity, autoOrientation);
			
		if (downloading) {
			
			pendingRequests.get(url).add(viewRequest);
		}
		else {
			
			ArrayList<ViewRequest> list = new ArrayList<ViewRequest>();
			list.add(viewRequest);
			pendingRequests.put(url, list);

	    	new DownloadTask().executeOnExecutor(DownloadTask.THREAD_POOL_EXECUTOR, request);
		}
	}
	
	public void setImageFromResource(int resourceId, ImageView view) {
		
		view.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), resourceId));
	}
	

	/**
	 * Shortcut functions.
	 * */
	
	public void load(Request request, ImageView view) {
		
		loadImage(request, view, false, false);
	}
	
	public void loadWithAutoOrientation(Request request, ImageView view) {
		
		loadImage(request, view, false, true);
	}

	public void queue(Request request, ImageView view) {
		
		queueImage(request, view, false, false);
	}

	
	// inner classes
	
	private class ViewRequest {
		
		/**
		 * The per-view options are stored so that views sharing one download are each decoded with
		 * their own scaling and orientation.
		 */
		private boolean scaleBasedOnDensity;
		
		private boolean autoOrientation;
		
		private ImageView view;
		
		public ViewRequest(ImageView view, boolean scaleBasedOnDensity, boolean autoOrientation) {
			
			this.view   = view;
			this.scaleBasedOnDensity = scaleBasedOnDensity;
			this.autoOrientation = autoOrientation;
		}

		public ImageView getView() { return view; }
		public boolean isAutoOrientation()     { return autoOrientation; }
		public boolean isScaleBasedOnDensity() { return scaleBasedOnDensity; }
	}
	
	
	/**
	 * doInBackground returns its argument array on success and null otherwise, so onPostExecute
	 * can tell the two apart. The request is also kept in a field so that the failure path still
	 * knows which URL to clear.
	 */
	private class DownloadTask extends AsyncTask<Request, Void, Request[]> {
		
		private Request request;
		
		@Override
		protected Request[] doInBackground(Request... params) {

			request = params[0];
			try {
				// With no network the task ends with null at once, and the URL's entry is then
				// cleared.
				if (NetworkUtils.isNetworkAvailableOnUiThread(context, false)) {
					
					// Only a 200 result counts as success; any other code falls through to null.
					if (new RedirectingDownloader().downloadFollowingRedirect(params[0], true) == 200) {
						
						return params;
					}
				}
			} catch (Exception e) {
				
				// The exception is built only for its logging; the task then returns null.
				new NorretixException(e);
			}
			return null;
		}
		
		@Override
	    public void onPostExecute(Request[] params)	{

			// On failure the entry is removed too, so a later load of that URL downloads again.
			if (params == null) {
				
				pendingRequests.remove(request.getUrl());
			}
			else {
				
				String key  = params[0].getUrl();
				File   file = params[0].getFile();
				
				ArrayList<ViewRequest> requests = pendingRequests.get(key);
				
				if (requests != null) {
					
					for (ViewRequest request : requests) {
						
						app.util.ImageLoader.loadImageInto(
							context,
							request.getView(),
							file,
							request.isScaleBasedOnDensity(),
							request.isAutoOrientation(),
							false
						);
					}
				}
				// After removal, loadImage for this URL takes the file straight from disk, while
				// queueImage shows it and downloads it again.
				pendingRequests.remove(key);
				
				if (pendingRequests.isEmpty()) {
					
					AppLogger.debug("NORRETIX", "HttpImageProvider cache is empty");
				}
			}
		}
	}
}

/*
 * Loads an image file into an ImageView. When the view has a fixed size, it decodes a downsampled
 * bitmap. It can also size or rotate the view's layout params from the bitmap, and it falls back
 * to SVG rendering when no bitmap can be decoded. Decoding errors, including OutOfMemoryError, are
 * caught and wrapped, so a failed load returns quietly.
 */
package app.util;

import norretix.exception.NorretixException;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.PictureDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;

public class ImageLoader {
	/**
	 * The scale is the smaller of the two integer ratios, used only when both exceed 1; for
	 * example, 4000x3000 into 1000x500 gives ratios 4 and 6, so 4, while 1500x1500 into 1000x1000
	 * gives 1.
	 */
	private static int calculateInSampleSize(int outWidth, int outHeight, int width, int height) {
	    int scale = 1;
	    if (width > 0 && height > 0) {
	        int widthRatio = outWidth / width;
	        int heightRatio = outHeight / height;

	        if (widthRatio > 1 && heightRatio > 1) {
	            scale = widthRatio < heightRatio ? widthRatio : heightRatio;
	        }
	    }
	    return scale;
	}
	
	private static Bitmap decodeSampledBitmap(File file, int width, int height){
		BitmapFactory.Options options = new BitmapFactory.Options();
	    // The first pass reads only the dimensions into options, without allocating pixels.
	    options.inJustDecodeBounds = true;
	    BitmapFactory.decodeFile(file.getPath(), options);

	    options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, width, height);
	    
	    options.inJustDecodeBounds = false;
	    return BitmapFactory.decodeFile(file.getPath(), options);
	}
	
	private static Bitmap decodeBitmapForParams(ViewGroup.LayoutParams params, File file){
		Bitmap bitmap;

		int width = params.width;
		int height = params.height;
		
		// MATCH_PARENT and WRAP_CONTENT are negative, so views sized that way get a full-size
		// decode.
		if(width > 0 && height > 0)
			bitmap = decodeSampledBitmap(file, width, height); // memory efficient
		else bitmap = BitmapFactory.decodeFile(file.getPath()); // memory consuming
		return bitmap;
	}
	
	public static void loadImageInto(Context context, ImageView view, 
			File file, boolean scaleBasedOnDensity, boolean autoOrientation, boolean fit){
		if(file != null && file.exists()){
			try{
				ViewGroup.LayoutParams params = view.getLayoutParams();
				Bitmap bitmap = null;
				
				if(!scaleBasedOnDensity)
					bitmap = decodeBitmapForParams(params, file);
				else bitmap = BitmapFactory.decodeFile(file.getPath());
				
	            // The layout params become the bitmap size times the screen density, so 100x50 at
	            // density 2.0 becomes 200x100; a file that is not a bitmap goes on to the SVG
	            // fallback below.
	            if(scaleBasedOnDensity && bitmap != null){
	            	float density = context.getResources().getDisplayMetrics().density;
	            	int width = (int) (bitmap.getWidth() * density);
	            	int height = (int) (bitmap.getHeight() * density);

	            	params.width = width;
	            	params.height = height;
	            }
	            
	            // Rotation applies only on the fixed-size path, since density scaling has already
	            // set the params from the bitmap.
	            if(!scaleBasedOnDensity && autoOrientation && bitmap != null){
	            	autoRotate(context, params, bitmap);
	            }
	            
	            if(bitmap != null){
		            if(fit){
		            	norretix.image.ImageLoader.fitViewToBitmap(bitmap, view);
		            }
		            
		            view.setImageBitmap(bitmap);
	            } else loadSvgInto(view, file); // not a bitmap, try it as SVG
	           
			} catch(OutOfMemoryError ome){
				new NorretixException(ome);
			} catch(Exception e){
				new NorretixException(e);
			}
			
			
		}
	}
	
	private static void loadSvgInto(ImageView view, File file){
		try (FileInputStream fis = new FileInputStream(file)) {
        	// SVG.getFromInputStream parses the stream, and renderToPicture() supplies the Picture drawn below.
        	com.caverock.androidsvg.SVG svg = com.caverock.androidsvg.SVG.getFromInputStream(fis);
        	
        	// The view renders on a software layer, so the Picture is drawn without hardware
        	// acceleration.
        	view.setLayerType(ImageView.LAYER_TYPE_SOFTWARE, null);
        	
        	view.setImageDrawable(new PictureDrawable(svg.renderToPicture()));
		} catch (Exception e) {
			new NorretixException(e);
		}
	}
	
	private static void autoRotate(Context context, ViewGroup.LayoutParams params, Bitmap bitmap) {
		float density = context.getResources().getDisplayMetrics().density;
		int width = (int) (bitmap.getWidth() * density);
    	int height= (int) (bitmap.getHeight() * density);
		
    	// Density scales both sides equally, so this only tests whether the bitmap is portrait; if
    	// it is, the params' width and height are swapped, so 400x200 becomes 200x400.
    	if(width < height){
			int oldWidth = params.width;
			params.width = params.height;
			params.height = oldWidth;
			AppLogger.debug("NORRETIX", "auto_orientation: " + String.valueOf(true));
			
		}
	}
}

/*
 * Stand-in for com.google.zxing.client.android.CaptureActivity, the camera scanner of zxing's
 * Android client (not served; there is no camera here). Instead of a camera frame it takes a
 * picture: the intent's data Uri (file: or content:), else the file named by the system property
 * "zxing.capture.image". It decodes the QR code in it with zxing core and answers as the scanner
 * does: RESULT_OK with the text in the extra "SCAN_RESULT" and the format in "SCAN_RESULT_FORMAT";
 * no picture or no code found gives RESULT_CANCELED.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.File;
import java.io.InputStream;

public class CaptureActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Uri picture = getIntent().getData();
		String path = System.getProperty("zxing.capture.image");
		if (picture == null && path != null) {
			picture = Uri.fromFile(new File(path));
		}
		Result result = picture != null ? decode(picture) : null;
		if (result != null) {
			Intent answer = new Intent("com.google.zxing.client.android.SCAN");
			answer.putExtra("SCAN_RESULT", result.getText());
			answer.putExtra("SCAN_RESULT_FORMAT", result.getBarcodeFormat().toString());
			setResult(RESULT_OK, answer);
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}

	private Result decode(Uri picture) {
		try (InputStream in = getContentResolver().openInputStream(picture)) {
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
			bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
			RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
			return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (Exception e) {
			return null;
		}
	}
}

/*
 * Small utilities the activities share: a connectivity check through the system service, lenient
 * parsing of list-preference strings, decoding a picture file to a fixed size without loading it
 * at full resolution, and turning a picked image Uri into a file path. The instance methods use
 * the context held here. getPrefsStringToInt needs no context, so it is static.
 */
package de.lanrotro.fakecall.helper;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Helpers shared by the activities. Built in field initialisers, before the activity has a
 * context, so the context is touched only inside the methods.
 */
public class MyHelper {

	private final Context context;

	public MyHelper(Context context) {
		this.context = context;
	}

	/** True when the active network is connected. */
	@SuppressWarnings("deprecation")
	public boolean isNetworkConnected() {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// getActiveNetworkInfo gives null when there is no default network, so that case counts as
		// not connected.
		return networkInfo != null && networkInfo.isConnected();
	}

	/** A list preference's string as a number; an empty or bad value gives 0. */
	public static int getPrefsStringToInt(String value) {
		try {
			// A null value also gives 0, because parseInt throws NumberFormatException for null
			// too, so an unset preference needs no separate check.
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Decodes the file with the largest power-of-two sample size that keeps it at least width x
	 * height, then scales it to exactly width x height. Null when the file can't be decoded.
	 */
	public Bitmap samplePicture(String file, int width, int height, boolean filter) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The bounds-only pass fills outWidth and outHeight without allocating pixels. A missing
		// or undecodable file leaves them non-positive, which the check below turns into null.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}

		int sampleSize = 1;
		// Doubling stops before either side would fall below the target. Example: a 600x400 file
		// asked for 150x100 gives 2 (300x200), then 4 (150x100 still fits); 8 would give 75 wide,
		// so sampleSize stays 4.
		while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		Bitmap sampled = BitmapFactory.decodeFile(file, options);
		if (sampled == null) {
			return null;
		}

		Bitmap scaled = Bitmap.createScaledBitmap(sampled, width, height, filter);
		// createScaledBitmap can hand back the same object when the size already matches, so the
		// sampled bitmap is recycled only when a new one was made.
		if (scaled != sampled) {
			sampled.recycle();
		}
		return scaled;
	}

	/**
	 * The file path of a picked image: a content:// Uri through the media store's DATA column, a
	 * file:// Uri its path; null when unknown.
	 */
	@SuppressWarnings("deprecation")
	public String getFilename(Uri uri) {
		if (uri == null) {
			return null;
		}
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		if ("content".equals(uri.getScheme())) {
			String[] projection = { MediaStore.Images.Media.DATA };
			Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
			if (cursor != null) {
				try {
					int column = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
					if (column >= 0 && cursor.moveToFirst()) {
						return cursor.getString(column);
					}
				} finally {
					cursor.close();
				}
			}
		}
		return null;
	}
}

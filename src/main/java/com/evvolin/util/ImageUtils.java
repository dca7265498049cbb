/*
 * Image helpers for picked photos: scaled decoding, URI to file or bitmap, EXIF rotation reading
 * and applying, and JPEG Base64 encoding. A caller can read the degree with readPictureDegree,
 * pass it to rotateBitmap, then encode the result with bitmapToBase64.
 */
package com.evvolin.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

public class ImageUtils {

	/**
	 * 缩小读取：按长边不小于 size 取采样率，采样率至少为 minSample
	 */
	public static Bitmap loadScaledBitmap(String path, int size, int minSample) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// First pass reads only the width and height, without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		// Sample from the long side: 4000x3000 with size 1000 gives 4000/1000 = 4, raised to
		// minSample if that is larger; size must be above 0, and BitmapFactory rounds the sample
		// down to a power of two.
		options.inSampleSize = Math.max(minSample, Math.max(options.outWidth, options.outHeight) / size);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * file:// 地址对应的文件
	 */
	public static File getFileFromUri(Context context, Uri uri) {
		return new File(uri.getPath());
	}

	public static Bitmap getBitmapFromUri(Context context, Uri uri) throws IOException {
		return MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
	}

	/**
	 * 照片 EXIF 中记录的旋转角度
	 */
	public static int readPictureDegree(String path) {
		try {
			// Flip and transpose orientations, a missing tag and a read error all fall through to
			// 0.
			switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return 0;
	}

	public static Bitmap rotateBitmap(Bitmap bitmap, int degree) {
		// Returns the same instance when there is nothing to rotate, so callers must not assume a
		// new bitmap.
		if (bitmap == null || degree == 0) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		// Filtered rotation into a new bitmap whose width and height swap for 90 and 270; the
		// caller still owns the source.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * JPEG 编码后的 Base64（不换行）
	 */
	public static String bitmapToBase64(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Quality 100 keeps the most detail at the cost of a larger string; NO_WRAP below keeps
		// the result on one line.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
	}
}

/*
 * Static helpers used by the screens. md5 hashes strings to lowercase hex. The dialog helpers show
 * an OK box, optionally starting another activity when OK is tapped. checkLoginResponse decides
 * whether a response is a user record. getUUID names the temporary JPEG that saveCroppedImage
 * writes and uploadFile sends as multipart form data. The last two methods return greyed or
 * box-blurred copies of a bitmap.
 */
package com.velravia.library;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.UUID;

import org.json.JSONArray;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.Environment;
import android.util.Log;

/**
 * Shared helpers: md5, warning dialogs, the login response check, the temporary avatar image and
 * its upload, and the image effects of the account screen.
 */
public class Support {

	/**
	 * Created lazily by getUUID and kept for the process, so getTempImageLocation returns the same
	 * path until setUserUUID makes a new id.
	 */
	private static String uuid;

	public static String md5(String s) {
		try {
			// Each digest byte is masked to 0..255 and printed as two lowercase hex digits, giving
			// 32 characters; any exception returns "".
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}

	public static void createWarning(String message, String title, Context context) {
		// A null click listener makes OK simply dismiss the dialog.
		new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton("OK", null).show();
	}

	public static void createWarningNewIntent(String message, String title, final Activity activity, final Class<?> cls) {
		new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// OK starts cls from the activity; the activity is not finished here.
						activity.startActivity(new Intent(activity, cls));
					}
				}).show();
	}

	/** A user record is an array whose first object has more than two fields. */
	public static boolean checkLoginResponse(String responseBody) {
		try {
			// An empty array, an object with two or fewer fields or text that does not parse all
			// end as false.
			return new JSONArray(responseBody).getJSONObject(0).length() > 2;
		} catch (Exception e) {
			return false;
		}
	}

	public static String getRegistrationKey() {
		return "registration_id";
	}

	public static void setUserUUID() {
		uuid = UUID.randomUUID().toString();
	}

	public static String getUUID() {
		if (uuid == null) {
			setUserUUID();
		}
		return uuid;
	}

	public static String getTempImageLocation() {
		File dir = Environment.getExternalStorageDirectory();
		// The result of mkdirs is ignored; the path is built either way.
		dir.mkdirs();
		return new File(dir, getUUID() + ".jpg").getAbsolutePath();
	}

	public static void saveCroppedImage(Bitmap bitmap) {
		try {
			// Overwrites the same temp file each time, as a JPEG at quality 90. A failure is only
			// logged, so callers cannot tell whether the file was written.
			FileOutputStream out = new FileOutputStream(getTempImageLocation());
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		} catch (Exception e) {
			Log.e("Support", "saveCroppedImage", e);
		}
	}

	/** Posts the file as multipart/form-data: field "username" and the file part "uploadedfile". */
	public static void uploadFile(String path, String username) {
		// Each part starts with "--" plus the boundary, and the body ends with "--" plus the
		// boundary plus "--".
		String boundary = "*****" + System.currentTimeMillis();
		try {
			File file = new File(path);
			HttpURLConnection conn = (HttpURLConnection) new URL(
					"http://festival-api.example/festival_app/FestivalApp/uploadImage.php").openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			out.writeBytes("--" + boundary + "\r\nContent-Disposition: form-data; name=\"username\"\r\n\r\n");
			out.write(username.getBytes("UTF-8"));
			out.writeBytes("\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"uploadedfile\"; filename=\""
					+ file.getName() + "\"\r\nContent-Type: image/jpeg\r\n\r\n");
			InputStream in = new FileInputStream(file);
			byte[] buffer = new byte[8192];
			// Copies the file in 8 KB chunks until read returns -1 at end of file.
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			in.close();
			out.writeBytes("\r\n--" + boundary + "--\r\n");
			out.close();
			// getResponseCode sends the request and waits for the status, which is only logged.
			// Every failure lands in the catch, so the caller gets no result either way.
			Log.d("upload", "uploadFile " + file.getName() + " : " + conn.getResponseCode());
			conn.disconnect();
		} catch (Exception e) {
			Log.e("upload", "uploadFile failed", e);
		}
	}

	public static Bitmap convertColorIntoBlackAndWhiteImage(Bitmap original) {
		Bitmap result = Bitmap.createBitmap(original.getWidth(), original.getHeight(), Bitmap.Config.ARGB_8888);
		ColorMatrix matrix = new ColorMatrix();
		// Saturation 0 makes each drawn pixel grey, with equal red, green and blue, while alpha is
		// kept.
		matrix.setSaturation(0);
		Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(matrix));
		new Canvas(result).drawBitmap(original, 0, 0, paint);
		return result;
	}

	/** A box blur of the given radius, rows then columns. */
	public static Bitmap convertImageToBlurImage(Bitmap original, int radius) {
		int w = original.getWidth(), h = original.getHeight();
		int[] pixels = new int[w * h];
		original.getPixels(pixels, 0, w, 0, 0, w, h);
		pixels = blur(blur(pixels, h, w, 1, w, radius), w, h, w, 1, radius);
		Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		result.setPixels(pixels, 0, w, 0, 0, w, h);
		return result;
	}

	// step: distance between neighbours along a line; lineStep: distance between lines
	private static int[] blur(int[] in, int lines, int length, int step, int lineStep, int radius) {
		int[] out = new int[in.length];
		for (int l = 0; l < lines; l++) {
			for (int i = 0; i < length; i++) {
				int a = 0, r = 0, g = 0, b = 0, n = 0;
				// The window is clipped at the edges and n counts only the pixels actually summed,
				// so radius 2 at i = 0 averages indexes 0..2 with n = 3.
				for (int k = Math.max(0, i - radius); k <= Math.min(length - 1, i + radius); k++, n++) {
					int p = in[l * lineStep + k * step];
					// Alpha uses >>> so that it stays in 0..255 instead of going negative.
					a += p >>> 24; r += (p >> 16) & 0xff; g += (p >> 8) & 0xff; b += p & 0xff;
				}
				// Each channel average is in 0..255, so the shifted values never overlap. Integer
				// division truncates, and radius 0 returns a copy.
				out[l * lineStep + i * step] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
			}
		}
		return out;
	}
}

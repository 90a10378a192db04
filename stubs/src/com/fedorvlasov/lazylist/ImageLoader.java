// Stand-in for Fedor Vlasov's LazyList com.fedorvlasov.lazylist.ImageLoader (no registry serves it):
// downloads an image, keeps it in the context's cache dir, decodes it (scaled down for thumbs) and
// answers null on any failure. A download goes to a temporary file that is renamed into place, so
// that a loader reading the same image at once finds a whole file or none.
package com.fedorvlasov.lazylist;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ImageLoader {

	private static final int THUMB_WIDTH = 200;

	public boolean loadingThumbs;
	private File cacheDir;

	public ImageLoader(Context context) {
		cacheDir = context.getCacheDir();
	}

	public Bitmap getBitmap(String url) {
		File file = null, part = null;
		try {
			file = new File(cacheDir, String.valueOf(url.hashCode()));
			if (!file.exists()) {
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setConnectTimeout(30000);
				conn.setReadTimeout(30000);
				InputStream in = conn.getInputStream();
				part = File.createTempFile("download", null, cacheDir);
				OutputStream out = new FileOutputStream(part);
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0;) {
					out.write(buffer, 0, n);
				}
				out.close();
				in.close();
				part.renameTo(file);
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			if (loadingThumbs) {
				options.inJustDecodeBounds = true;
				decode(file, options);
				options.inJustDecodeBounds = false;
				for (options.inSampleSize = 1; options.outWidth / options.inSampleSize > THUMB_WIDTH; options.inSampleSize *= 2) {
				}
			}
			Bitmap bitmap = decode(file, options);
			if (bitmap == null) {
				file.delete();
			}
			return bitmap;
		} catch (Exception e) {
			if (file != null) {
				file.delete();
			}
			if (part != null) {
				part.delete();
			}
			return null;
		}
	}

	private static Bitmap decode(File file, BitmapFactory.Options options) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			return BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
	}
}

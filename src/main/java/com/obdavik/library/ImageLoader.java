package com.obdavik.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows vendor logos (picType 1) and store pictures (2): the default image at once, then the
 * cached file of this vendor and picType, or else a download of urlPrefix + vendorId, which is
 * cached. On any failure the default image stays.
 */
public class ImageLoader {
	// Shared by all loaders, as the adapters make a new loader on every list refresh
	private static final ExecutorService executor = Executors.newFixedThreadPool(3);
	// Last request of each view: list rows are recycled, so a late image must not land on a reused row
	private static final Map<ImageView, String> views = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	/**
	 * Results are posted to the main thread, the only thread that touches the views.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final File cacheDir;

	public ImageLoader(Context context) {
		cacheDir = context.getCacheDir();
	}

	public void DisplayImage(final String urlPrefix, final ImageView view, int defaultRes, final long vendorId, final int picType) {
		// For example, vendor 42's logo (picType 1) is "img_1_42". The key is also the cache
		// file's name.
		final String key = "img_" + picType + "_" + vendorId;
		// Recorded first, so any earlier download still pending for this view is ignored when it
		// lands.
		views.put(view, key);
		// The default shows at once, so a recycled row never keeps the previous vendor's image.
		view.setImageResource(defaultRes);
		final File file = new File(cacheDir, key);
		// The cached file, not DBHelper.isImageUpdateNeeded, decides whether to fetch
		if (file.exists()) {
			// The cache is decoded on the calling thread. A file that will not decode falls
			// through to a new download.
			Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
			if (bitmap != null) {
				view.setImageBitmap(bitmap);
				return;
			}
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					byte[] data = download(urlPrefix + vendorId);
					final Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
					// A reply that does not decode as an image is neither cached nor shown.
					if (bitmap == null)
						return;
					// Written beside the cache file and renamed, so a reader never sees half a file
					File tmp = new File(cacheDir, key + "." + Thread.currentThread().getId());
					FileOutputStream out = new FileOutputStream(tmp);
					out.write(data);
					out.close();
					tmp.renameTo(file);
					handler.post(new Runnable() {
						@Override
						public void run() {
							// The file is cached even when the view has moved on to another key.
							if (key.equals(views.get(view)))
								view.setImageBitmap(bitmap);
						}
					});
				} catch (Exception e) {
					// the default image stays
				}
			}
		});
	}

	private static byte[] download(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// Each limit is 15 s, one for connecting and one for each read.
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(15000);
		try {
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			// The whole body is held in memory before decoding.
			while ((n = in.read(buf)) != -1)
				out.write(buf, 0, n);
			in.close();
			return out.toByteArray();
		} finally {
			conn.disconnect();
		}
	}
}

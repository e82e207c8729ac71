/*
 * Each call starts its own AsyncTask on the shared thread pool, so several images can load at
 * once. The stream is decoded in the background, and the bitmap is set on the view back on the UI
 * thread.
 */
package com.zalritro.afltv;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Loads an image off the UI thread and sets it on the view.
 */
public class ImageDownloader {

	public void download(final String url, final ImageView imageView) {
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				try (InputStream in = new URL(url).openStream()) {
					return BitmapFactory.decodeStream(in);
				} catch (IOException e) {
					// A failed read returns null, and onPostExecute skips it, so the view keeps
					// its current image.
					return null;
				}
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				if (bitmap != null)
					imageView.setImageBitmap(bitmap);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}

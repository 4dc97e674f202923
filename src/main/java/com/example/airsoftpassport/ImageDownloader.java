/*
 * Fetches an image over HTTP on an AsyncTask worker thread, decodes it there into a Bitmap, and
 * sets it on the given ImageView back on the main thread in onPostExecute.
 */
package com.example.airsoftpassport;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

// Loads an image from an address off the main thread and shows it on an ImageView.
public class ImageDownloader {
	enum Mode {
		CORRECT,
	};

	Mode mode = Mode.CORRECT;

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	public void download(String url, final ImageView imageView) {
		new AsyncTask<String, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(String... sUrl) {
				DefaultHttpClient httpclient = new DefaultHttpClient();
				try {
					HttpResponse response = httpclient.execute(new HttpGet(sUrl[0]));
					// Any status other than 200 returns null before the body is read, so redirects
					// and empty replies show nothing.
					if (response.getStatusLine().getStatusCode() != 200) return null;
					InputStream is = response.getEntity().getContent();
					byte[] content = MainActivity.convertInputStreamToByteArray(is);
					is.close();
					return BitmapFactory.decodeByteArray(content, 0, content.length);
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				} finally {
					// Runs on every path, including the early null return and exceptions, so each
					// download's own client always releases its connections.
					httpclient.getConnectionManager().shutdown();
				}
			}

			protected void onPostExecute(Bitmap image) {
				// A null result from any failure leaves the view's current image in place.
				if (image != null) imageView.setImageBitmap(image);
			}
		}.execute(url);
	}
}

package com.gallanex.app.camera360;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Shows an image from its local file, downloading it into that file first when it is missing.
 */
public class ImageDownloader {

	public void download(String url, String localPath, ImageView imageView, ProgressBar barProgression) {
		// The view may be recycled for another row before the download ends
		imageView.setTag(localPath);
		File file = new File(localPath);
		if (file.exists()) {
			if (barProgression != null) barProgression.setVisibility(View.GONE);
			showImage(localPath, imageView);
		} else {
			if (barProgression != null) barProgression.setVisibility(View.VISIBLE);
			new DownloadTask(url, localPath, imageView, barProgression).execute();
		}
	}

	private void showImage(String localPath, ImageView imageView) {
		Bitmap bitmap = BitmapFactory.decodeFile(localPath);
		if (bitmap != null) imageView.setImageBitmap(bitmap);
	}

	private class DownloadTask extends AsyncTask<Void, Void, Boolean> {
		String url, localPath;
		ImageView imageView;
		ProgressBar barProgression;

		DownloadTask(String _url, String _localPath, ImageView _imageView, ProgressBar _barProgression) {
			url = _url;
			localPath = _localPath;
			imageView = _imageView;
			barProgression = _barProgression;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			File file = new File(localPath);
			File part = new File(localPath + ".part");
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
				connection.setConnectTimeout(5000);
				connection.setReadTimeout(10000);
				InputStream in = connection.getInputStream();
				file.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(part);
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) > 0) {
					out.write(buffer, 0, count);
				}
				out.close();
				in.close();
				return part.renameTo(file);
			} catch (Exception e) {
				part.delete();
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The row may show another picture by now
			if (!localPath.equals(imageView.getTag())) return;
			if (barProgression != null) barProgression.setVisibility(View.GONE);
			// A failed download leaves the placeholder
			if (result) showImage(localPath, imageView);
		}
	}
}

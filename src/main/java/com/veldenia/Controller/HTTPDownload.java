package com.veldenia.Controller;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import android.content.Context;
import android.util.Log;

import com.google.common.io.ByteStreams;

/**
 * Blocking HTTP GETs. HttpURLConnection honours the JVM's proxy settings (http.proxyHost).
 */
public class HTTPDownload {

	private static final String TAG = "HTTPDownload";
	/**
	 * Applies separately to connecting and to each read, not to the whole transfer.
	 */
	private static final int TIMEOUT_MILLIS = 30000;

	/**
	 * Downloads url into filePath, replacing the file, and returns only when it is written. True on
	 * success; an error status leaves the file untouched.
	 */
	public static boolean download(Context context, String url, String filePath) {
		HttpURLConnection connection = null;
		try {
			connection = open(url);
			int status = connection.getResponseCode();
			// Only a 2xx status counts. HttpURLConnection follows redirects itself, so a 3xx
			// status here is one it did not follow.
			if (status / 100 != 2) {
				Log.e(TAG, "download " + url + ": HTTP " + status);
				return false;
			}
			return saveFile(context, connection.getInputStream(), filePath);
		} catch (IOException e) {
			Log.e(TAG, "download " + url, e);
			return false;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Copies the stream into filePath, creating its folders, and closes the stream. True on
	 * success.
	 */
	public static boolean saveFile(Context context, InputStream in, String filePath) {
		File file = new File(filePath);
		try {
			File folder = file.getParentFile();
			// A plain file with the folder's name fails both checks, and the download is reported
			// as false.
			if (folder != null && !folder.isDirectory() && !folder.mkdirs()) {
				throw new IOException("Cannot create " + folder);
			}
			OutputStream out = new FileOutputStream(file);
			try {
				ByteStreams.copy(in, out);
			} finally {
				out.close();
			}
			return true;
		} catch (IOException e) {
			Log.e(TAG, "saveFile " + filePath, e);
			return false;
		} finally {
			try {
				// The input is closed on every path, including when the folder cannot be created.
				in.close();
			} catch (IOException e) {
				// nothing left to do
			}
		}
	}

	/**
	 * GETs url and returns the body as UTF-8 text; an error status throws.
	 */
	public static String HttpRequest(String url) throws IOException {
		HttpURLConnection connection = open(url);
		try {
			// For a 4xx or 5xx status, getInputStream throws an IOException.
			InputStream in = connection.getInputStream();
			try {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				ByteStreams.copy(in, body);
				// The body is decoded as UTF-8 whatever charset the response declares.
				return body.toString("UTF-8");
			} finally {
				in.close();
			}
		} finally {
			connection.disconnect();
		}
	}

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(TIMEOUT_MILLIS);
		connection.setReadTimeout(TIMEOUT_MILLIS);
		return connection;
	}
}

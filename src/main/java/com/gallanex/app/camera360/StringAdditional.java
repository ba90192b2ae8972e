package com.gallanex.app.camera360;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.net.URLEncoder;

/**
 * Builds the web service's addresses and the storage folder's file paths.
 */
public class StringAdditional {

	boolean encode;

	public StringAdditional(boolean _encode) {
		encode = _encode;
	}

	// base URL of the web service, the server.url setting
	private static String getBaseUrl() {
		return System.getProperty("server.url", "http://localhost");
	}

	public String getServerUrl(String path) {
		return getBaseUrl() + path;
	}

	// add the user and the app version the service needs
	public String prepareInfoUrl(Context context, String url) {
		String userId = context.getSharedPreferences("app360", Context.MODE_PRIVATE).getString("user_id", "");
		try {
			if (encode) userId = URLEncoder.encode(userId, "UTF-8");
		} catch (Exception e) { }
		return url + (url.contains("?") ? "&" : "?") + "user_id=" + userId + "&version=" + BuildConfig.VERSION_NAME;
	}

	public String getUserAgent() {
		return "Camera360/" + BuildConfig.VERSION_NAME + " (Android " + Build.VERSION.RELEASE + ")";
	}

	public static String getTourUrl(String albumCode) {
		return getBaseUrl() + "/tour/" + albumCode;
	}

	// file <guid>.<suffix> of the storage folder
	public String getLocalPath(String pictureGuid, String suffix) {
		return Environment.getExternalStorageDirectory() + "/Vieweet/" + pictureGuid + "." + suffix;
	}

	public String getStorageUrl(String userGuid, String pictureGuid, String suffix) {
		return getServerUrl("/storage/" + userGuid + "/" + pictureGuid + "/" + suffix);
	}
}

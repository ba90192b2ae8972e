package com.gallanex.app.camera360;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Shows a web service page (mode "tour": the tour editor) with the posted item's data; the page
 * calls app.tourSaved(data) once the tour is saved, and the screen hands data back to its caller.
 */
public class WebActivity extends Activity {

	WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_web);

		Intent intent = getIntent();
		String url = intent.getStringExtra("url");
		String post = intent.getStringExtra("post");

		webView = (WebView) findViewById(R.id.web_view);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		webView.addJavascriptInterface(this, "app");

		// post the item's data to the page
		try {
			String body = "mode=" + URLEncoder.encode(intent.getStringExtra("mode"), "UTF-8")
					+ "&id=" + URLEncoder.encode(intent.getStringExtra("id"), "UTF-8")
					+ "&data=" + URLEncoder.encode(post, "UTF-8");
			webView.postUrl(url, body.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
		}
	}

	// called by the page with {ID, NAME, CODE} of the saved tour
	@JavascriptInterface
	public void tourSaved(final String data) {
		runOnUiThread(new Runnable() {
			public void run() {
				Intent result = getIntent();
				result.putExtra("source", "ALBUM");
				result.putExtra("data", data);
				setResult(RESULT_OK, result);
				finish();
			}
		});
	}
}

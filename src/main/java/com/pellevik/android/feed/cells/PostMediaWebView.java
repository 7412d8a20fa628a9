/*
 * Shows one image in a WebView by building a small HTML page whose body background is the image
 * URL over a CSS color, instead of loading the image directly. loadImageUrl chooses a zoomable
 * "contain" layout or a non-zoomable "cover" layout. The zoom flag it stores also decides whether
 * onTouchEvent handles touches at all. setBackgroundColor(String) only records the color for the
 * next page build, so call it before loadImageUrl.
 */
package com.pellevik.android.feed.cells;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pellevik.android.MainActivity;

public class PostMediaWebView extends WebView {
	private static final long MAX_CLICK_DURATION = 200L;
	private long startClickTime;
	private String backgroundColor = "#000000";
	private boolean allowZoom;
	
	public PostMediaWebView() {
		this(MainActivity.getInstance());
	}
	
	public PostMediaWebView(Context context) {
		super(context);
		// This is the View int overload, which makes the WebView itself transparent; the String
		// overload below only changes the generated HTML.
		setBackgroundColor(0);
		getSettings().setJavaScriptEnabled(false);
		getSettings().setBuiltInZoomControls(false);
		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);
		getSettings().setDisplayZoomControls(false);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Without zoom the method returns false, so it consumes no touches and the gesture goes to
		// the parent. With zoom, a press released within 200 ms also fires performClick: down at
		// 1000 and up at 1150 gives 150, which counts as a click.
		if (allowZoom) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				startClickTime = System.currentTimeMillis();
				break;
				
			case MotionEvent.ACTION_UP:
				long clickDuration = System.currentTimeMillis() - startClickTime;
				if (clickDuration < MAX_CLICK_DURATION) {
					super.performClick();
				}
				break;
			}
		} else {
			return false;
		}

		return super.onTouchEvent(event);
	}
	
	public void setBackgroundColor(String color) {
		backgroundColor = color;
	}
	
	public void loadImageUrl(String url) {
		loadImageUrl(url, false, false);
	}
	
	public void loadImageUrl(String url, boolean zoom, boolean autoHide) {
		allowZoom = zoom;

		String backgroundStr;
		
		// A null URL yields a page with only the background color.
		if (url == null) {
			backgroundStr = "";
		} else {
			backgroundStr = "background-image:url('" + url + "');";
		}

		String content;
		if (zoom) {
			getSettings().setSupportZoom(true);
			getSettings().setBuiltInZoomControls(true);

			content = "<html><body style=\"padding:0;margin:0;background-color:" + backgroundColor + ";" + backgroundStr + "background-position:center center;background-repeat:no-repeat;background-size:contain;\"></body></html>";
		} else {
			content = "<html><head><meta name=\"viewport\"\"" +
					"content=\"width=device-width,initial-scale=1\" /></head>" +
				  	"<body style=\"padding:0;margin:0;background-color:" + backgroundColor + ";" + backgroundStr + "background-position:center center;background-repeat:no-repeat;background-attachment:fixed;background-size:cover;\"></body></html>";
		}

		loadDataWithBaseURL(null, content, null, "UTF-8", null);

		// The client set here replaces any earlier one and stays on the view for later loads.
		if (autoHide) {
			// Stay hidden until the page has finished loading.
			this.setVisibility(View.INVISIBLE);
			this.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageFinished(WebView view, String url) {
					PostMediaWebView.this.setVisibility(View.VISIBLE);
				}
			});
		}
	}
}

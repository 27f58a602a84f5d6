/*
 * Shows a full-screen about page by loading a fixed web address into a WebView, with the window
 * title bar removed before the layout is set.
 */
package com.valletro.read;

import android.app.Activity;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.renmelin.kxx.single11667.R;

public class SettingAboutActivity extends Activity {
	private SpannableString sp;
	private TextView text;
	private ImageView back;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because Android rejects feature requests after the
		// content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.about);
		WebView web = (WebView) this.findViewById(R.id.about_webview);
		web.loadUrl("http://reader-app.example/app/dxb.php");
	}
}

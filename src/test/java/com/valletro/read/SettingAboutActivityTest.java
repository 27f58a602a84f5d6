/*
 * Checks that the about button on ReadPage opens SettingAboutActivity and that its WebView loads
 * the app's about page from a fixed address.
 */
package com.valletro.read;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.renmelin.kxx.single11667.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingAboutActivityTest {

	@Test
	public void aboutFromTheReaderLoadsTheAppPage() {
		// Built with no intent extras, so ReadPage uses book "0" and finds no rows; the about
		// button works anyway.
		ReadPage page = Robolectric.buildActivity(ReadPage.class).setup().get();
		page.findViewById(R.id.read_about).performClick();
		Intent about = shadowOf(page).getNextStartedActivity();
		SettingAboutActivity activity = Robolectric.buildActivity(SettingAboutActivity.class, about).setup().get();
		WebView web = (WebView) activity.findViewById(R.id.about_webview);
		assertEquals("http://reader-app.example/app/dxb.php", shadowOf(web).getLastLoadedUrl());
	}
}

/*
 * Tests the catalogue activity ReadingExpansion: the chapter list built from the imported sample
 * book, folding chapters, returning the tapped section to ReadPage, closing, and the update check.
 * Each test first imports the book, opens ReadPage and starts the catalogue from the exact intent
 * ReadPage sends. The update tests point the JVM's HTTP proxy at a local HttpServer that serves
 * files from the www folder by request path, so the app's fixed update address reaches it.
 * clearProxy undoes the proxy setting after each test.
 */
package com.valletro.read;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renmelin.kxx.single11667.R;
import com.sun.net.httpserver.HttpServer;
import com.valletro.TestBook;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import update.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class ReadingExpansionTest {
	private ReadingExpansion catalogue;
	private LinearLayout chapters;

	/* Opens the catalogue as ReadPage does, on the sample book as WelcomePage imports it. */
	@Before
	public void openCatalogue() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ReadPage page = Robolectric.buildActivity(ReadPage.class, TestBook.launch()).setup().get();
		page.findViewById(R.id.read_mulu).performClick();
		Intent intent = shadowOf(page).getNextStartedActivityForResult().intent;
		catalogue = Robolectric.buildActivity(ReadingExpansion.class, intent).setup().get();
		final LinearLayout content = (LinearLayout) catalogue.findViewById(R.id.content);
		// The catalogue fills its list off the main thread, so the test waits until the content
		// layout gets its first child, the chapter container.
		chapters = TestBook.waitFor(new Callable<LinearLayout>() {
			public LinearLayout call() {
				return content.getChildCount() > 0 ? (LinearLayout) content.getChildAt(0) : null;
			}
		});
	}

	@After
	public void clearProxy() {
		// Proxy settings are JVM-wide system properties; left set, they would send later tests'
		// requests to a server that has already stopped.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/* Taps top_right and waits for the update dialog; the tap itself must not wait on the network. */
	private Dialog checkForUpdate() throws Exception {
		final Dialog before = ShadowDialog.getLatestDialog();
		catalogue.findViewById(R.id.top_right).performClick();
		// The latest dialog is unchanged right after the click, which shows the click returned
		// without waiting on the network. The wait then looks for any dialog newer than before.
		assertSame(before, ShadowDialog.getLatestDialog());
		return TestBook.waitFor(new Callable<Dialog>() {
			public Dialog call() {
				return ShadowDialog.getLatestDialog() != before ? ShadowDialog.getLatestDialog() : null;
			}
		});
	}

	@Test
	public void listsChaptersFoldsThemAndReturnsTheTappedSection() {
		// The six rows have two parent_name values and so form two chapters. The first chapter has
		// two sections from three rows, because a1's two rows form one section.
		assertEquals(2, chapters.getChildCount());
		View unit1 = chapters.getChildAt(0);
		assertEquals("第一单元 认识图形", text(unit1, R.id.group_item));
		assertEquals("第二单元 数一数", text(chapters.getChildAt(1), R.id.group_item));
		LinearLayout sections = (LinearLayout) unit1.findViewById(R.id.group_down);
		assertEquals(2, sections.getChildCount());
		// Section titles are numbered by position within their chapter.
		assertEquals("2. 正方形", text(sections.getChildAt(1), R.id.title));
		assertEquals("1. 数到五", text(chapters.getChildAt(1).findViewById(R.id.group_down), R.id.title));

		TextView first = (TextView) sections.getChildAt(0).findViewById(R.id.title);
		ImageSpan[] pictures = ((Spanned) first.getText()).getSpans(0, first.length(), ImageSpan.class);
		// The a1 title carries an inline image whose drawable must load with an intrinsic width of
		// 30.
		assertEquals(30, pictures[0].getDrawable().getIntrinsicWidth());

		// Tapping a chapter header hides its section list, and tapping it again shows the list.
		unit1.findViewById(R.id.group_item).performClick();
		assertEquals(View.GONE, sections.getVisibility());
		unit1.findViewById(R.id.group_item).performClick();
		assertEquals(View.VISIBLE, sections.getVisibility());

		first.performClick();
		assertTrue(catalogue.isFinishing());
		assertEquals(100000001, shadowOf(catalogue).getResultCode());
		// The tapped section comes back as a path, and ReadPage keeps only its last segment.
		assertEquals("11667/u1/a1", shadowOf(catalogue).getResultIntent().getStringExtra("read_page"));
	}

	@Test
	public void topLeftCloses() {
		catalogue.findViewById(R.id.top_left).performClick();
		assertTrue(catalogue.isFinishing());
	}

	@Test
	public void updateCheckWithoutNetworkSaysSo() {
		ConnectivityManager manager = (ConnectivityManager) catalogue.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the check fails at once with a toast and sends no request.
		shadowOf(manager).setActiveNetworkInfo(null);
		catalogue.findViewById(R.id.top_right).performClick();
		assertEquals("连接网络失败，请检查网络设置", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void updateCheckShowsTheServersLogAndInstallsTheDownload() throws Exception {
		File www = new File("stubs/update/www");
		// Port 0 lets the system pick a free port, which is then read back from the server
		// address.
		HttpServer server = UpdateServer.start(0, www);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
		try {
			Dialog dialog = checkForUpdate();
			// The log text comes from the upDateLog element of the served version XML.
			assertEquals("1.1 版更新：修正了目录中的图片显示。", text(dialog.getWindow().getDecorView(), R.id.f_update_content));
			dialog.findViewById(R.id.f_download_ok).performClick();
			assertFalse(dialog.isShowing());

			Intent install = TestBook.waitFor(new Callable<Intent>() {
				public Intent call() {
					return shadowOf(catalogue).getNextStartedActivity();
				}
			});
			assertEquals(Intent.ACTION_VIEW, install.getAction());
			assertEquals("application/vnd.android.package-archive", install.getType());
			// Byte-for-byte equality shows the whole package reached the file named in the install
			// intent.
			assertArrayEquals(Files.readAllBytes(new File(www, "app/kxx/kxx_11667.apk").toPath()),
					Files.readAllBytes(new File(install.getData().getPath()).toPath()));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void updateCheckWithTheServerDownShowsTheBuiltInTextAndCloses() throws Exception {
		HttpServer server = UpdateServer.start(0, new File("stubs/update/www"));
		// Stopping the server right after start leaves a port nobody listens on, so the connection
		// fails and the dialog shows its built-in text instead.
		server.stop(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
		Dialog dialog = checkForUpdate();
		assertTrue(text(dialog.getWindow().getDecorView(), R.id.f_update_content).startsWith("『开心学』"));
		dialog.findViewById(R.id.f_download_exit).performClick();
		assertFalse(dialog.isShowing());
	}
}

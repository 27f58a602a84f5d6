/*
 * Opens ReadPage with the intent WelcomePage builds after importing the sample book and checks
 * that the first section is shown. It then feeds back the result the catalogue would return and
 * checks that the shown section changes.
 */
package com.valletro.read;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import com.renmelin.kxx.single11667.R;
import com.valletro.TestBook;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReadPageTest {

	@Test
	public void showsTheFirstSectionThenTheOneTheCatalogueHandsBack() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// launch runs the import first, so the database already holds book 11667 when ReadPage
		// reads it.
		ReadPage page = Robolectric.buildActivity(ReadPage.class, TestBook.launch()).setup().get();
		TextView content = (TextView) page.findViewById(R.id.read_content);
		// Section a1 has a knowledge row and an exercise row, and both must appear.
		assertTrue(content.getText().toString().contains("圆形没有角。"));
		assertTrue(content.getText().toString().contains("圆形有几个角？"));

		page.findViewById(R.id.read_mulu).performClick();
		ShadowActivity.IntentForResult catalogue = shadowOf(page).getNextStartedActivityForResult();
		assertEquals(ReadingExpansion.class.getName(), catalogue.intent.getComponent().getClassName());
		assertEquals("11667", catalogue.intent.getStringExtra("book_id"));

		// The path has the form the catalogue returns; only its last segment, b1, picks the
		// section.
		shadowOf(page).receiveResult(catalogue.intent, 100000001, new Intent().putExtra("read_page", "11667/u2/b1"));
		String text = content.getText().toString();
		assertTrue(text.contains("一只手有五个手指。"));
		assertTrue(text.contains("左手和右手。"));
		// setText replaces the whole text, so nothing from a1 remains.
		assertFalse(text.contains("圆形"));
	}
}

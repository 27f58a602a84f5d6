/*
 * Checks the first-run import done by WelcomePage. With the card mounted, it must unpack the
 * bundled book archive, record the book on the bookcase and its content rows in the database, and
 * open ReadPage on it. A second launch must not import again. Without a mounted card, it must warn
 * and close its progress dialog.
 */
package com.valletro.fist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;

import com.valletro.TestBook;
import com.valletro.db.ReadBookDBTools;
import com.valletro.read.ReadPage;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WelcomePageTest {

	@Test
	public void firstLaunchImportsTheBookOnceAndOpensIt() throws Exception {
		// WelcomePage checks the card state before unpacking; without this line it takes the
		// no-card path tested below.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File books = new File(Environment.getExternalStorageDirectory(), "KXX_11667/book_download");
		// A leftover file in the book folder, which the import must clear away.
		File old = new File(books, "11667/old.tit");
		old.getParentFile().mkdirs();
		old.createNewFile();

		Intent readPage = TestBook.launch();

		assertEquals(ReadPage.class.getName(), readPage.getComponent().getClassName());
		assertEquals("11667", readPage.getStringExtra("book_id"));
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals("解压课本,请耐心等待!", shadowOf(dialog).getMessage());
		// The progress dialog must have been shown with the unpack message and then dismissed once
		// the worker finished.
		assertFalse(dialog.isShowing());
		assertFalse(old.exists());
		assertTrue(new File(books, ".nomedia").exists());
		assertTrue(new File(books, "11667/u2/b2.tit").exists());
		assertFalse(new File(books, "11667.zip").exists());

		ReadBookDBTools db = new ReadBookDBTools(RuntimeEnvironment.getApplication());
		Cursor bookcase = db.getReadableDatabase().rawQuery("SELECT book_id, book_name, ico_path FROM bookcase", null);
		assertTrue(bookcase.moveToFirst());
		assertEquals("11667", bookcase.getString(0));
		assertEquals("示例课本", bookcase.getString(1));
		assertEquals(new File(books, "11667/cover.png").getPath(), bookcase.getString(2));
		// Exactly one bookcase row, whose cover path lies under the unpacked book folder.
		assertEquals(1, bookcase.getCount());
		// Six rows in import order, each written as tit_name, type, title, parent_name and
		// page_size. Section a1 holds both a knowledge row (type 1) and an exercise row (type 0).
		List<String> expected = Arrays.asList("a1 1 圆形 第一单元 认识图形 3", "a1 0 练习一 第一单元 认识图形 3",
				"a2 1 正方形 第一单元 认识图形 2", "b1 1 数到五 第二单元 数一数 4", "b1 3 综合题 第二单元 数一数 4",
				"b2 1 数到十 第二单元 数一数 5");
		assertEquals(expected, rows(db));
		// Index 4 is the b1 row of type 3.
		assertEquals("[]", db.qureadAllArticle("11667").get(4).get("childSub"));

		// The second launch must leave the same six rows, so the import runs only once.
		TestBook.launch();
		assertEquals(expected, rows(db));
	}

	private static List<String> rows(ReadBookDBTools db) {
		List<String> rows = new ArrayList<String>();
		for (Map<String, Object> item : db.qureadAllArticle("11667")) {
			rows.add(item.get("tit_name") + " " + item.get("type") + " " + item.get("title") + " "
					+ item.get("parent_name") + " " + item.get("page_size"));
		}
		return rows;
	}

	@Test
	public void launchWithNoCardSaysSoAndHidesTheDialog() throws Exception {
		// No storage state is set here, so the launch takes the unmounted path.
		TestBook.launch();
		assertEquals("储存卡未挂载，请检查后重行尝试", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}

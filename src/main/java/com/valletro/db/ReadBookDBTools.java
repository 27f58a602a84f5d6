/*
 * Keeps a local SQLite database of two tables, all columns text: a bookcase of books per user
 * account and the imported content rows of each book. The column arrays drive everything. onCreate
 * builds each table from its array, and insert pairs an array with its values by position. The
 * read query projects the same array, so cursor column i is array entry i. Rows come back in
 * insertion order because _id autoincrements and the read sorts on it.
 */
package com.valletro.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 课本数据库工具类：书架表与课本内容表
 */
public class ReadBookDBTools extends SQLiteOpenHelper {
	private static final String DB_NAME = "read_book.db";
	private static final String TABLE_BOOKCASE = "bookcase";
	private static final String TABLE_BOOK_CONTENTS = "book_contents";
	/**
	 * addBookCaseBook passes its arguments in this order, so reordering the array without the call
	 * would put values into the wrong columns.
	 */
	private static final String[] BOOKCASE_COLUMNS = { "user_account", "book_id", "book_name", "ico_path",
			"read_progress", "read_position", "download_progress", "download_state" };
	private static final String[] BOOK_CONTENTS_COLUMNS = { "file_index", "tit_name", "book_id", "book_name",
			"type", "typeId", "title", "aId", "parent_name", "page_size", "knowledge", "body", "subjectType",
			"subjectContent", "subjectOpation", "subjectAnswer", "subjectAnalysis", "clientId", "subjectDirect",
			"parentID", "answerCount", "subjectKnowledge", "childSub" };

	public ReadBookDBTools(Context context) {
		// Schema version 1; onCreate runs only when the database file does not exist yet, so
		// changes to the column arrays reach only a fresh database.
		super(context, DB_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createTable(db, TABLE_BOOKCASE, BOOKCASE_COLUMNS);
		createTable(db, TABLE_BOOK_CONTENTS, BOOK_CONTENTS_COLUMNS);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	private void createTable(SQLiteDatabase db, String table, String[] columns) {
		// Every table gets an autoincrementing _id ahead of the named columns, so bookcase has _id
		// followed by eight TEXT columns.
		StringBuilder sql = new StringBuilder("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT");
		for (String column : columns) {
			sql.append(", ").append(column).append(" TEXT");
		}
		db.execSQL(sql.append(")").toString());
	}

	private void insert(String table, String[] columns, String... values) {
		ContentValues row = new ContentValues();
		// Values are matched to columns by index, so the caller must pass at least as many values
		// as there are columns. A shorter list throws ArrayIndexOutOfBoundsException, extra values
		// are ignored, and a null value is stored as SQL NULL.
		for (int i = 0; i < columns.length; i++) {
			row.put(columns[i], values[i]);
		}
		getWritableDatabase().insert(table, null, row);
	}

	/* 书架添加课本 */
	public void addBookCaseBook(String user_account, String book_id, String book_name, String ico_path,
			String read_progress, String read_position, String download_progress, String download_state) {
		insert(TABLE_BOOKCASE, BOOKCASE_COLUMNS, user_account, book_id, book_name, ico_path, read_progress,
				read_position, download_progress, download_state);
	}

	/* 添加课本内容 */
	public void addBookContenItem(String file_index, String tit_name, String book_id, String book_name,
			String type, String typeId, String title, String aId, String parent_name, String page_size,
			String knowledge, String body, String subjectType, String subjectContent, String subjectOpation,
			String subjectAnswer, String subjectAnalysis, String clientId, String subjectDirect, String parentID,
			String answerCount, String subjectKnowledge, String childSub) {
		insert(TABLE_BOOK_CONTENTS, BOOK_CONTENTS_COLUMNS, file_index, tit_name, book_id, book_name, type, typeId,
				title, aId, parent_name, page_size, knowledge, body, subjectType, subjectContent, subjectOpation,
				subjectAnswer, subjectAnalysis, clientId, subjectDirect, parentID, answerCount, subjectKnowledge,
				childSub);
	}

	/* 按导入顺序读取课本的所有内容 */
	public ArrayList<Map<String, Object>> qureadAllArticle(String book_id) {
		ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		// Projecting BOOK_CONTENTS_COLUMNS leaves _id out, so cursor index i lines up with
		// BOOK_CONTENTS_COLUMNS[i] below. Ordering by _id returns rows in the order
		// addBookContenItem inserted them, and an unknown book_id gives an empty list.
		Cursor cursor = getReadableDatabase().query(TABLE_BOOK_CONTENTS, BOOK_CONTENTS_COLUMNS, "book_id = ?",
				new String[] { book_id }, null, null, "_id");
		while (cursor.moveToNext()) {
			Map<String, Object> item = new HashMap<String, Object>();
			for (int i = 0; i < BOOK_CONTENTS_COLUMNS.length; i++) {
				// NULL columns come back as null map values, not as empty strings.
				item.put(BOOK_CONTENTS_COLUMNS[i], cursor.getString(i));
			}
			list.add(item);
		}
		cursor.close();
		return list;
	}
}

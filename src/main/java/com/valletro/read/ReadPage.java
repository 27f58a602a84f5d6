/*
 * Shows one section of a book at a time as styled text. On create it loads every content row of
 * the book named by the intent's book_id into memory and shows the section of the first row. The
 * catalogue button opens ReadingExpansion for a result, and onActivityResult takes the section
 * name from the returned path and shows that section from the same in-memory list. Images in the
 * HTML are loaded from files under the external storage directory.
 */
package com.valletro.read;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.valletro.db.ReadBookDBTools;
import com.valletro.tools.AppContext;
import com.renmelin.kxx.single11667.R;

import java.util.ArrayList;
import java.util.Map;

/**
 * 课本阅读页
 */
public class ReadPage extends Activity implements View.OnClickListener {
	/* 知识点的内容字段（type 1）与题目的内容字段（type 0、3） */
	private static final String[] KNOWLEDGE_FIELDS = { "knowledge", "body" };
	/**
	 * Every type other than "1" uses these fields, not only 0 and 3.
	 */
	private static final String[] SUBJECT_FIELDS = { "subjectContent", "subjectOpation", "subjectAnswer",
			"subjectAnalysis" };

	private TextView read_mulu, read_about; // 目录、关于
	private TextView read_content;

	private ReadBookDBTools dbTools; // 数据库工具类
	private ArrayList<Map<String, Object>> article_contents;
	private String book_id;
	private String book_name;
	private AppContext appTools; // 全局工具类

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.w_read_page);
		initContents();
	}

	private void initContents() {
		appTools = (AppContext) getApplication();
		dbTools = new ReadBookDBTools(this);
		// Without a book_id extra the page queries book "0", finds no rows and shows nothing.
		book_id = (getIntent().getStringExtra("book_id") == null) ? "0" : getIntent().getStringExtra("book_id");
		book_name = "暂无";

		read_mulu = (TextView) findViewById(R.id.read_mulu);
		read_mulu.setOnClickListener(this);
		read_about = (TextView) findViewById(R.id.read_about);
		read_about.setOnClickListener(this);
		read_content = (TextView) findViewById(R.id.read_content);

		article_contents = dbTools.qureadAllArticle(book_id);
		if (article_contents.size() > 0) {
			// The book name and the first section both come from the row with the lowest _id,
			// which is the first one imported.
			book_name = article_contents.get(0).get("book_name").toString();
			showSection(article_contents.get(0).get("tit_name").toString());
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.read_mulu:
			// ReadingExpansion gets the same book_id and name so it can list this book's sections,
			// and it answers through onActivityResult.
			Intent intent = new Intent(this, ReadingExpansion.class);
			intent.putExtra("book_id", book_id);
			intent.putExtra("book_name", book_name);
			startActivityForResult(intent, 0);
			break;
		case R.id.read_about:
			startActivity(new Intent(this, SettingAboutActivity.class));
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 100000001 is the result code the catalogue finishes with when a section is tapped; any
		// other result, including back, leaves the page unchanged.
		if (resultCode == 100000001 && data != null) {
			// read_page 是节的路径，如 11667/u1/a1，最后一段即 tit_name
			String[] p_arr = data.getStringExtra("read_page").split("/");
			// For "11667/u2/b1" the split gives [11667, u2, b1], and b1 is shown.
			showSection(p_arr[p_arr.length - 1]);
		}
	}

	/* 显示一节的标题与内容 */
	private void showSection(String tit_name) {
		StringBuilder html = new StringBuilder();
		// Every row with this tit_name is shown in import order, so a section's knowledge rows and
		// exercise rows appear together, each under its own title. A name with no rows empties the
		// view.
		for (Map<String, Object> item : article_contents) {
			if (tit_name.equals(item.get("tit_name"))) {
				html.append("<p><b>").append(item.get("title")).append("</b></p>");
				for (String field : "1".equals(item.get("type")) ? KNOWLEDGE_FIELDS : SUBJECT_FIELDS) {
					html.append("<p>").append(item.get(field)).append("</p>");
				}
			}
		}
		// The placeholder ClientGetPicPath in the stored HTML becomes the download folder on the
		// storage card, so an image source ClientGetPicPath/x.png turns into an absolute file path
		// that the ImageGetter can open.
		String path = appTools.getSdKardFile().getPath() + "/KXX_11667/book_download";
		read_content.setText(Html.fromHtml(html.toString().replaceAll("ClientGetPicPath", path),
				new Html.ImageGetter() {
					public Drawable getDrawable(String source) {
						Drawable drawable = Drawable.createFromPath(source);
						if (drawable != null) {
							// Drawables need bounds before they can be drawn, and the image's own
							// pixel size is used for them. A file that cannot be decoded gives
							// null.
							drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
						}
						return drawable;
					}
				}, null));
	}
}

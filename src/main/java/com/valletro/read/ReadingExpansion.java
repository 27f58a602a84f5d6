/*
 * Builds a book's table of contents from cached files on external storage, and lets the user pick
 * a section or check for an app update. On create, a worker thread walks the cache from the
 * directory named by the book_id extra and fills an off-screen vertical layout. Message 1 then
 * attaches that layout to the visible content area. Chapters become collapsible groups whose
 * children are built by recursion, and sections become clickable titles that return the section
 * path to the caller. The top-right button fetches version XML on another thread, and message 2
 * shows the update dialog.
 */
package com.valletro.read;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valletro.db.ReadBookDBTools;
import com.valletro.tools.AppConstans;
import com.valletro.tools.AppContext;
import com.valletro.updata.UpdateManager;
import com.valletro.updata.VersionInfo;
import com.valletro.updata.XMLParserUtil;
import com.renmelin.kxx.single11667.R;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 书本目录
 * 
 */

public class ReadingExpansion extends Activity implements AppConstans, View.OnClickListener {
	/*
	 * 导航区
	 */
	private TextView top_right, top_left; // 顶部右边导航图标

	/*
	 * 内容区
	 */
	private ScrollView scroll_view;
	private LinearLayout content;
	private LinearLayout content1;
	private ListView item_lis;

	private ReadBookDBTools dbTools; // 数据库工具类
	private ArrayList<Map<String, Object>> article_contents;
	private String book_id;
	/**
	 * Static, so every instance shares it; it is reset to an empty list on each create and cleared
	 * again on result codes 10000007 and 10000008.
	 */
	public static ArrayList<Map<String, Object>> allWrongTitleList;
	private String book_name;

	private Handler handler = null;
	private AppContext appTools; // 全局工具类
	private LayoutInflater layoutInflater;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.w_reading_expansion);
		initContents();
	}

	/**
	 * 初始化内容
	 */
	private void initContents() {
		allWrongTitleList = new ArrayList<Map<String, Object>>();

		// 获取屏幕尺寸
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		// These defaults are kept when the intent lacks the extras, so the cache path and the
		// database query below never get a null id.
		book_id = "0";
		book_name = "暂无";
		dbTools = new ReadBookDBTools(this);

		appTools = (AppContext) getApplication(); // 全局工具类
		layoutInflater = LayoutInflater.from(this);
		// Built off-screen so the worker thread can fill it completely before message 1 attaches
		// it to content in one step.
		content1 = new LinearLayout(this);
		content1.setOrientation(LinearLayout.VERTICAL);

		scroll_view = (ScrollView) findViewById(R.id.scroll_view);

		/*
		 * 获取导航图标，并绑定事件
		 */
		top_right = (TextView) findViewById(R.id.top_right);
		top_right.setOnClickListener(this);
		top_left = (TextView) findViewById(R.id.top_left);
		top_left.setOnClickListener(this);

		content = (LinearLayout) findViewById(R.id.content);

		// Runs on the thread that created the activity. What 1 attaches the filled catalogue, what
		// 2 shows the update dialog unless the activity is already finishing, and other codes are
		// ignored.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					content.addView(content1);

					break;
				case 2:
					if (!isFinishing()) {
						showDialog((VersionInfo) msg.obj);
					}
					break;
				}
			};
		};

		Intent sendIntent = this.getIntent();
		if (sendIntent != null) {
			book_id = (sendIntent.getStringExtra("book_id") == null) ? "0" : sendIntent.getStringExtra("book_id");
			book_name = (sendIntent.getStringExtra("book_name") == null) ? "暂无" : sendIntent
					.getStringExtra("book_name");
			// The catalogue is built only when the type extra is 1 or absent; other types leave
			// the content area empty. The starting padding of -20 plus the 30 added per level puts
			// top-level rows at 10 pixels.
			if (sendIntent.getIntExtra("type", 1) == 1) {
				final File file = new File(appTools.getSdKardFile().getPath() + "/KXX_11667/book_download/"
						+ book_id);
				Thread thread = new Thread() {
					public void run() {
						readBookCatch(file, content1, -20);
						// Sent only after the whole tree has been built, so the layout is attached
						// once and complete.
						handler.sendEmptyMessage(1);
					}
				};
				thread.start();
			}
		}

		// Runs on the main thread while the worker may still be reading files.
		article_contents = dbTools.qureadAllArticle(book_id);
		
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.top_left:
			finish();
			break;
		case R.id.top_right:
			if (appTools.isNetworkConnected()) {
				// 版本信息在子线程读取，读完由消息2显示对话框
				new Thread() {
					public void run() {
						// getVersionInfoFromServer returns null on any failure, and showDialog
						// then falls back to its fixed text.
						handler.obtainMessage(2, getVersionInfoFromServer()).sendToTarget();
					}
				}.start();
			} else {
				appTools.showToast(this, "连接网络失败，请检查网络设置");
			}
			break;
		}
	}

	/***
	 * 该方法只适用于根据指定的目录去读取缓存
	 * 
	 * @param file
	 *            目录
	 * @param layout
	 *            當前視圖容器
	 * @param pandding
	 *            距離左距離
	 */
	private void readBookCatch(File file, LinearLayout layout, int pandding) {
		// Reads the directory's index file, named after the directory with a .clg suffix, as a
		// JSON array of strings. Each string is itself a JSON object with P, a path below
		// book_download, and T, a title. Nothing is added if the directory or the index is
		// missing, and a parse failure stops the loop but keeps the rows already added.
		try {
			if (file.exists()) {
				File fistCatch = new File(file.getPath() + File.separator + file.getName() + ".clg");
				if (fistCatch.exists()) {
					String read_content = appTools.readBookContents(fistCatch);
					JSONArray arr = new JSONArray(read_content);
					for (int i = 0; i < arr.length(); i++) {
						final JSONObject object = new JSONObject(arr.getString(i));
						// 拼接下一层的路径
						File nextPath = new File(appTools.getSdKardFile().getPath() + "/KXX_11667/book_download/"
								+ File.separator + object.getString("P"));
						// 拼接可与判断是节还是章的文件
						File nextFile = new File(nextPath.getPath() + ".tit");
						// A sibling file with a .tit suffix marks P as a section; without it, P is
						// treated as a chapter directory and read recursively.
						if (nextFile.exists()) { // 存在是节
							View v = layoutInflater.inflate(R.layout.w_mulu_child_layout, null);
							TextView title = (TextView) v.findViewById(R.id.title);
							String path = appTools.getSdKardFile().getPath() + "/KXX_11667/book_download";
							// The ClientGetPicPath placeholder in the title HTML is replaced with
							// the local download root, so image sources become file paths that the
							// image getter loads directly.
							title.setText(Html.fromHtml(
									object.getString("T").replaceAll("ClientGetPicPath", path),
									new Html.ImageGetter() {
										public Drawable getDrawable(String source) {
											Drawable drawable = null;
											try {
												// If the file can't be decoded, this returns null,
												// setBounds then throws, and the catch returns null
												// for that image.
												drawable = Drawable.createFromPath(source);
												drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
														drawable.getIntrinsicHeight());
											} catch (Exception e) {
												e.printStackTrace();
												drawable = null;
											}
											return drawable;
										}
									}, null));
							// Each level indents 30 pixels more than its parent: top level 10, its
							// children 40, theirs 70.
							title.setPadding(pandding + 30, 0, 0, 0);
							LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
							params.bottomMargin = 20;
							layout.addView(v, params);
							title.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {

									try {
										Intent intent = new Intent(ReadingExpansion.this, ReadPage.class);
										// 定位节位置
										intent.putExtra("read_page", object.get("P").toString());
										intent.putExtra("temp", "1");
										setResult(100000001, intent);
										finish();
									} catch (Error e) {
										e.printStackTrace();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
						} else { // 章
							final View v = layoutInflater.inflate(R.layout.w_mulu_group_layout, null);
							String str_item = object.getString("T");
							TextView group_item = (TextView) v.findViewById(R.id.group_item);
							group_item.setText(str_item);
							group_item.setPadding(pandding + 30, 0, 0, 0);
							layout.addView(v);
							// This chapter's child rows go into group_down, whose visibility the
							// click toggles.
							final LinearLayout group_down = (LinearLayout) v.findViewById(R.id.group_down);
							group_item.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View arg0) {
									// 左边图标
									TextView left_image = (TextView) v.findViewById(R.id.left_image);
									// 判断显示与隐藏，并设置小图标的改变
									if (group_down.getVisibility() == View.VISIBLE) {
										// Collapsing shows the down icon and expanding shows the
										// up icon.
										left_image.setBackgroundResource(R.drawable.w_group_down);
										group_down.setVisibility(View.GONE);
									} else {
										group_down.setVisibility(View.VISIBLE);
										// 设置图标
										left_image.setBackgroundResource(R.drawable.w_group_up);
									}
								}
							});
							File nextfilepath = new File(appTools.getSdKardFile().getPath() + "/KXX_11667/book_download/"
									+ object.getString("P"));
							// The chapter title's actual left padding, pandding + 30, is passed
							// down so that the next level indents further.
							readBookCatch(nextfilepath, group_down, group_item.getPaddingLeft());
						}
					}
					return;
				}
			}
		} catch (Error e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {
			// Both codes clear the shared list; any other result leaves it unchanged.
			if (resultCode == 10000007) {
				allWrongTitleList.clear();
			} else if (resultCode == 10000008) {
				allWrongTitleList.clear();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows the server's update log, or a fixed description when info, its log, or the log text is
	 * null or empty. Confirm hands the same info, possibly null, to UpdateManager and closes this
	 * dialog, while exit only closes it.
	 */
	private void showDialog(final VersionInfo info) {
		View view = layoutInflater.inflate(R.layout.f_download_dialog, null);
		final Dialog d = new Dialog(this, R.style.Dialog);
		d.setContentView(view);
		TextView f_update_content = (TextView) view.findViewById(R.id.f_update_content);
		if (info != null && info.upDateLog != null && !info.upDateLog.equals("")) {
			f_update_content.setText(info.upDateLog);
		} else {
			f_update_content
					.setText("『开心学』汇集了各科详尽、权威的知识点与试题，为你的学业助力。\n\n主要功能\n1、学习：所有学习内容免费看；\n2、做题：海量真题、同步训练题可以供同学们练手啦；\n3、错题、笔记：同学可以上传自己的错题或者笔记，轻松管理知识。\n4、搜索：学习过程中遇到不会的概念/题目可以直接搜索；\n5、学习圈：同学们讨论学习，交流心得的平台。");
		}
		TextView ok = (TextView) view.findViewById(R.id.f_download_ok);
		ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				UpdateManager updata = new UpdateManager(ReadingExpansion.this);
				updata.info = info;
				updata.showDownloadDialog();
				d.dismiss();
			}
		});
		TextView exit = (TextView) view.findViewById(R.id.f_download_exit);
		exit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				d.dismiss();
			}
		});
		d.show();
	}

	/**
	 * 从服务器获取版本信息xml并解析
	 */
	private VersionInfo getVersionInfoFromServer() {
		// Stays null if connecting or parsing throws, because both exceptions and errors are
		// caught below.
		VersionInfo info = null;
		try {
			URL url = new URL("http://update.reader-app.example/app/kxx/MobileAppVersiondxb.xml");
			if (url != null) {
				HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
				urlConn.setConnectTimeout(6000);
				try {
					info = XMLParserUtil.getUpdateInfo(urlConn.getInputStream());
				} finally {
					// The connection is released even if parsing throws.
					urlConn.disconnect();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
		return info;
	}
}

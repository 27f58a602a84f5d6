/*
 * Application-wide helpers that activities reach through getApplication(): storage location and
 * state, whole-file reading, one progress dialog, debug logging, network state and toasts. The
 * only state is the progress dialog, which dialogShow replaces and dialogHide clears.
 */
package com.valletro.tools;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.widget.Toast;

import com.renmelin.kxx.single11667.BuildConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * 全局工具类
 */
public class AppContext extends Application {
	/* 没有登录功能，书架上的书都记在这个账号下 */
	private static final String USER_ACCOUNT = "0";

	private ProgressDialog dialog;

	/* 储存卡目录 */
	public File getSdKardFile() {
		return Environment.getExternalStorageDirectory();
	}

	/* 储存卡是否已挂载 */
	public boolean isHavdSdKard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/* 读取文件内容，读取失败返回"" */
	public String readBookContents(File file) {
		// The whole file is read into memory and decoded as UTF-8. Any failure, including a
		// missing file, gives "", so the caller cannot tell an empty file from a failed read.
		try {
			InputStream is = new FileInputStream(file);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[3072];
			int length;
			while ((length = is.read(buffer)) != -1) {
				bos.write(buffer, 0, length);
			}
			is.close();
			return bos.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	public String getUserAccount() {
		return USER_ACCOUNT;
	}

	public void dialogShow(String message, Context context) {
		// Hiding first keeps at most one dialog open; otherwise the earlier dialog would stay on
		// screen with no reference left to dismiss it.
		dialogHide();
		dialog = new ProgressDialog(context);
		dialog.setMessage(message);
		// Not cancelable, so the dialog stays until dialogHide is called.
		dialog.setCancelable(false);
		dialog.show();
	}

	public void dialogHide() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	public static void sysOutMessage(String message) {
		if (BuildConfig.DEBUG) {
			System.out.println(message);
		}
	}

	/* 当前网络是否已连接 */
	public boolean isNetworkConnected() {
		ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// When there is no active network, getActiveNetworkInfo gives null, which counts as not
		// connected.
		return info != null && info.isConnected();
	}

	public void showToast(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}
}

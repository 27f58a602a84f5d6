/*
 * Downloads a new app package and hands it to the system installer. The caller sets info first,
 * then calls showDownloadDialog, which shows a cancellable progress dialog and starts a worker
 * thread. The worker streams the package to the storage card and posts messages to mHandler. The
 * handler updates the dialog and, once an uncancelled download ends, dismisses it and starts the
 * install. The worker and the main thread share progress, apkFile and interceptFlag.
 */
package com.valletro.updata;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.valletro.tools.AppContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载新版本安装包并交给系统安装
 */
public class UpdateManager {
	private static final int DOWN_UPDATE = 1;
	private static final int DOWN_OVER = 2;

	public VersionInfo info;
	private Context mContext;
	private ProgressDialog downloadDialog;
	private File apkFile;
	private int progress;
	/**
	 * Marked volatile so the worker thread sees the Cancel button's write at its next loop check.
	 */
	private volatile boolean interceptFlag = false; // 取消下载

	/**
	 * Created without a looper argument, so it binds to the looper of the thread that constructs
	 * this UpdateManager. That thread must have a looper, and it is the thread where the dialog is
	 * touched.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWN_UPDATE:
				downloadDialog.setProgress(progress);
				break;
			case DOWN_OVER:
				downloadDialog.dismiss();
				installApk();
				break;
			}
		};
	};

	public UpdateManager(Context context) {
		this.mContext = context;
	}

	public void showDownloadDialog() {
		downloadDialog = new ProgressDialog(mContext);
		downloadDialog.setTitle("软件版本更新");
		downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		downloadDialog.setMax(100);
		downloadDialog.setCancelable(false);
		downloadDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				interceptFlag = true;
			}
		});
		downloadDialog.show();
		new Thread() {
			public void run() {
				downloadApk();
			}
		}.start();
	}

	private void downloadApk() {
		try {
			URL url = new URL(info.url);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(6000);
			int length = conn.getContentLength();
			InputStream is = conn.getInputStream();
			File dir = new File(((AppContext) mContext.getApplicationContext()).getSdKardFile().getPath() + "/KXX_11667/");
			dir.mkdirs();
			// The file takes the last segment of the URL path, so a package at
			// /app/kxx/kxx_11667.apk is saved as kxx_11667.apk.
			apkFile = new File(dir, new File(url.getPath()).getName());
			FileOutputStream fos = new FileOutputStream(apkFile);
			int count = 0;
			byte[] buf = new byte[3072];
			int numread;
			// The flag is checked before each read, so a cancel stops within one 3072-byte chunk.
			// The partial file is left and no install follows.
			while (!interceptFlag && (numread = is.read(buf)) != -1) {
				fos.write(buf, 0, numread);
				count += numread;
				// 100L keeps the product a long, so count*100 does not overflow int past about 21
				// MB. For example, 1,500,000 of 3,000,000 bytes gives 50, and a missing
				// Content-Length (-1) keeps progress at 0.
				progress = length > 0 ? (int) (count * 100L / length) : 0;
				mHandler.sendEmptyMessage(DOWN_UPDATE);
			}
			fos.close();
			is.close();
			conn.disconnect();
			if (!interceptFlag) {
				mHandler.sendEmptyMessage(DOWN_OVER);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/* 交给系统安装 */
	private void installApk() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
		// NEW_TASK lets the start succeed when mContext is not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}
}

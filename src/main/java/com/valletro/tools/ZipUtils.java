/*
 * Unpacks every entry of a zip archive under a target folder, creating folders as needed, and
 * reports the outcome as a boolean instead of throwing.
 */
package com.valletro.tools;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 解压工具类
 */
public class ZipUtils {

	/**
	 * 把zip文件解压到目标目录
	 * 
	 * @return 解压成功返回true，zip文件无法读取返回false
	 */
	public static boolean unZip(String zipFile, String targetDir) {
		try {
			ZipFile zip = new ZipFile(zipFile);
			Enumeration<? extends ZipEntry> entries = zip.entries();
			byte[] buffer = new byte[3072];
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				// Entry names are joined under targetDir as they are, so 11667/u2/b2.tit lands at
				// targetDir/11667/u2/b2.tit.
				File target = new File(targetDir, entry.getName());
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				// Parent folders are made for each file because an archive need not list its
				// folders as separate entries.
				target.getParentFile().mkdirs();
				InputStream is = zip.getInputStream(entry);
				OutputStream os = new BufferedOutputStream(new FileOutputStream(target));
				int length;
				while ((length = is.read(buffer)) != -1) {
					os.write(buffer, 0, length);
				}
				os.close();
				is.close();
			}
			zip.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}

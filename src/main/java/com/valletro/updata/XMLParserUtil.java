/*
 * Fills a VersionInfo from a version XML stream, taking each field from the element of the same
 * name.
 */
package com.valletro.updata;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;

/**
 * 解析版本信息xml：每个字段一个元素，如 &lt;upDateLog&gt;、&lt;url&gt;
 */
public class XMLParserUtil {

	public static VersionInfo getUpdateInfo(InputStream is) throws Exception {
		VersionInfo info = new VersionInfo();
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(is, "UTF-8");
		// Elements are matched by name at any depth. A repeated element keeps its last text, and a
		// missing one leaves its field null.
		for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
			if (type == XmlPullParser.START_TAG) {
				if ("upDateLog".equals(parser.getName())) {
					info.upDateLog = parser.nextText();
				} else if ("url".equals(parser.getName())) {
					info.url = parser.nextText();
				}
			}
		}
		return info;
	}
}

/*
 * Holds the two values XMLParserUtil reads from the version XML for UpdateManager to use.
 */
package com.valletro.updata;

/**
 * 服务器上的版本信息
 */
public class VersionInfo {
	public String upDateLog; // 更新日志
	public String url; // 新版本安装包地址
}

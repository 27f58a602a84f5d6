package com.valletro.tools;

/**
 * 应用常量
 */
public interface AppConstans {
}

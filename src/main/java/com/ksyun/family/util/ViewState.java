package com.ksyun.family.util;

/**
 * 视图的显示状态
 * 
 */
public enum ViewState {
	BACK,
	CUSTOM,
	EMPTY,
	LOGO,
	GONE,
	INVISIABLE,
	COMPLETE
}

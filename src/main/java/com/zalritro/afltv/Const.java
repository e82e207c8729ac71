package com.zalritro.afltv;

public class Const {
	/** The drawer position shown in MainActivity. */
	public static int mCurTab = 0;
}

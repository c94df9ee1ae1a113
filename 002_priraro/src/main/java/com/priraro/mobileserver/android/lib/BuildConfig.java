package com.priraro.mobileserver.android.lib;

public final class BuildConfig {
	public static final boolean DEBUG = true;
}

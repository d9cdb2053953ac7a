package com.android.tools.profiler.core

/** An installed package as `pm list packages` reports it. */
data class AndroidPackageInfo(val packageName: String, val uid: Int?, val versionCode: Int?, val apkPath: String?)

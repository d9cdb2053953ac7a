/*
 * Builds an ApkInfo for one fixed package name, pairing the given host file path with
 * /data/local/tmp.
 */
package com.android.tools.profiler.utils

import java.nio.file.Path

object ApaApk {
    const val PACKAGE_NAME = "com.google.androidperformanceanalyzer"

    fun apkInfo(fileOnHostPath: Path) =
        ApkInfo(PACKAGE_NAME, "/data/local/tmp", fileOnHostPath)
}

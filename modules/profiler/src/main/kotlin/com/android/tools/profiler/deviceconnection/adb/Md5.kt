package com.android.tools.profiler.deviceconnection.adb

import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest

/** The file's MD5 in lower-case hex. */
fun Path.md5(): String =
  MessageDigest.getInstance("MD5").digest(Files.readAllBytes(this)).joinToString("") { "%02x".format(it) }

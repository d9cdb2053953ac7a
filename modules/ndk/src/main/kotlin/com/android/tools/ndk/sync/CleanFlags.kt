package com.android.tools.ndk.sync

import com.android.utils.cxx.stripArgsForIde

/** [flags] without the arguments that only matter to the build (output, dependency files, -c). */
fun cleanFlags(flags: List<String>): List<String> = ArrayList<String>().also { stripArgsForIde("", flags, it) }

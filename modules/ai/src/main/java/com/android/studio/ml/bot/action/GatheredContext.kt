package com.android.studio.ml.bot.action

import com.intellij.openapi.vfs.VirtualFile

/** Project context an editor chat action gathered around the selected code, and the files it came from. */
data class GatheredContext(val context: String, val files: List<VirtualFile>)

/** No context. */
val emptyContext = GatheredContext("", emptyList())

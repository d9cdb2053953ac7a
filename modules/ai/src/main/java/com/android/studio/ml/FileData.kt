package com.android.studio.ml

import com.android.tools.idea.studiobot.MimeType
import com.intellij.openapi.vfs.VirtualFile

/** A file sent to the model: its [text] and, when known, its [language]. */
data class FileData(val file: VirtualFile, val text: String, val language: MimeType?)

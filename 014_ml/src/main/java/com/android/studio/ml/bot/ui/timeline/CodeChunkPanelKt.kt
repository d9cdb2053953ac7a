/*
 * Stores the code chunk that a display file was built from in that VirtualFile's user data, so
 * later code can read it back.
 */
@file:JvmName("CodeChunkPanelKt")

package com.android.studio.ml.bot.ui.timeline

import com.android.studio.ml.SmlConversation
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile

private val codeChunkKey = Key.create<SmlConversation.CodeChunk>("CodeChunkPanel::codeChunk")

var VirtualFile.originalCodeChunk: SmlConversation.CodeChunk?
  get() = getUserData(codeChunkKey)
  set(value) = putUserData(codeChunkKey, value)

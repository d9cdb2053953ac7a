/*
 * Bundles a trace file and its owning Disposable into one load source.
 */
package com.android.tools.sherlock.common.system.models

import com.intellij.openapi.Disposable
import com.intellij.openapi.vfs.VirtualFile

data class ClientLoadRequest(val owner: Disposable, val file: VirtualFile)

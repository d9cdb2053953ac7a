/*
 * Wraps an IntelliJ Disposable as a Compose DisposableEffect result, so leaving the effect
 * disposes it through Disposer.
 */
package com.android.studio.ml.bot.ui.compose.timeline.querybox

import androidx.compose.runtime.DisposableEffectResult
import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer

private class DisposableEffectHandle(private val disposable: Disposable) : DisposableEffectResult {
  override fun dispose() {
    Disposer.dispose(disposable)
  }
}

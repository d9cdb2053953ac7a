package com.android.studio.ml

import com.intellij.openapi.Disposable

/** Application service that model providers tie their lifetime to: disposed with the application. */
class ModelProviderDisposable : Disposable {
  override fun dispose() {}
}

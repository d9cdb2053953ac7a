package com.android.studio.ml.enterprise.login

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service

/** The parent of the sign-in page's controller ([GiasLoginPageController]): it lives as long as the application. */
@Service(Service.Level.APP)
class LoginPageProviderDisposable : Disposable {
  override fun dispose() {}
}

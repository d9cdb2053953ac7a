package com.android.altlang.dap.core.session.ext

import com.intellij.openapi.extensions.ExtensionPointName

/** An add-on to every DAP session (extension point `com.android.altlang.dap.sessionExtension`). */
interface DapSessionExtension {
  /** The add-on's part in the session of [context], or null to stay out of it. */
  fun attach(context: DapSessionContext): DapSessionParticipant?

  companion object {
    val EP_NAME: ExtensionPointName<DapSessionExtension> = ExtensionPointName.create("com.android.altlang.dap.sessionExtension")
  }
}

package com.android.tools.lightbuild.android

/** The `android` block of a module's configuration, as loaded by the Android plugins. */
open class AndroidExtension {
  var config: Map<String, Any?> = emptyMap()
    private set

  val namespace: String? get() = config["namespace"] as? String

  val applicationId: String? get() = config["applicationId"] as? String ?: namespace

  open fun configure(androidConfig: Map<String, Any?>) {
    config = androidConfig
  }
}

package com.android.studio.ml.completion

import com.intellij.openapi.extensions.ExtensionPointName

/**
 * Allows features and flags of inline completion to be set through an extension point.
 */
interface SmlInlineCompletionProviderFlags {

  /**
   * Indicate whether or not SML inline completion telemetry is enabled.
   */
  fun isCesTelemetryEnabled(): Boolean

  /**
   * Indicate whether inline completion should use file context
   */
  fun isFileContextEnabled(): Boolean

  /**
   * Indicate whether inline completion should show citations or not.
   */
  fun isCitationEnabled(): Boolean

  companion object {
    val EP_NAME: ExtensionPointName<SmlInlineCompletionProviderFlags> =
      ExtensionPointName.create("com.android.sml.inlineCompletionFlags")

    /**
     * Only the first registered extension is consulted. When none is registered, every flag is
     * false.
     */
    fun isCesTelemetryEnabled() = EP_NAME.extensionList.firstOrNull()?.isCesTelemetryEnabled()
                                  ?: false

    fun isFileContextEnabled() =
      EP_NAME.extensionList.firstOrNull()?.isFileContextEnabled() ?: false

    fun isCitationEnabled() = EP_NAME.extensionList.firstOrNull()?.isCitationEnabled() ?: false
  }
}

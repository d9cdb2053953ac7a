/*
 * Persists the smart-suggestion toggle to studio-ml-editor.xml through the platform's
 * persistent-state mechanism. The State holder defaults the flag to true, and the public property
 * reads and writes that state directly.
 */
package com.android.studio.ml.settings

import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.SimplePersistentStateComponent
import com.intellij.openapi.components.Storage
import com.intellij.openapi.diagnostic.Logger

@com.intellij.openapi.components.State(name = "EditorAiAppSettings", storages = [Storage("studio-ml-editor.xml")])
class EditorAiAppSettingsImpl :
  SimplePersistentStateComponent<EditorAiAppSettingsImpl.State>(State()), EditorAiAppSettings {
  private val logger = Logger.getInstance(EditorAiAppSettingsImpl::class.java)

  class State : BaseState() {
    var enableSmartSuggestion: Boolean by property(true)
  }

  override var enableSmartSuggestion: Boolean
    get() = state.enableSmartSuggestion
    set(value) {
      // This is logged on every set, even when the value is unchanged.
      logger.info("enableSmartSuggestion being set to $value")
      state.enableSmartSuggestion = value
    }
}

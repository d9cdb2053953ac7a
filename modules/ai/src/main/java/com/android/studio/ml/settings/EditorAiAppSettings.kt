package com.android.studio.ml.settings

/** The editor's AI settings for all projects (application service, [EditorAiAppSettingsImpl]). */
interface EditorAiAppSettings {
  /** Whether the editor suggests names with AI (the rename suggestions). */
  var enableSmartSuggestion: Boolean
}

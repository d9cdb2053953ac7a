// Stand-in for the IntelliJ Platform's com.intellij.openapi.fileEditor.FileEditorPolicy: how a provider's editor sits
// beside the default (text) editor.
package com.intellij.openapi.fileEditor

enum class FileEditorPolicy {
  NONE,
  HIDE_DEFAULT_EDITOR,
  PLACE_BEFORE_DEFAULT_EDITOR,
  PLACE_AFTER_DEFAULT_EDITOR,
  HIDE_OTHER_EDITORS,
}

// Stand-in for the IntelliJ Platform's com.intellij.openapi.fileEditor.ex.FileEditorWithProvider: an open file's
// editor with the provider that made it.
package com.intellij.openapi.fileEditor.ex

import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorProvider

data class FileEditorWithProvider(val fileEditor: FileEditor, val provider: FileEditorProvider)

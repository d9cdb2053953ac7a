// Stand-in for the IntelliJ Platform's com.intellij.openapi.fileEditor.FileEditorState: what an editor saves of its view.
package com.intellij.openapi.fileEditor

interface FileEditorState {
  fun canBeMergedWith(otherState: FileEditorState, level: FileEditorStateLevel): Boolean
}

// Stand-in for the IntelliJ Platform's com.intellij.openapi.fileEditor.FileEditorStateLevel: how much of a state is kept.
package com.intellij.openapi.fileEditor

enum class FileEditorStateLevel { FULL, UNDO, NAVIGATION }

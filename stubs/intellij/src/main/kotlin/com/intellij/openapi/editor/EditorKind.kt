// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.EditorKind: what an editor is for.
package com.intellij.openapi.editor

enum class EditorKind { UNTYPED, MAIN_EDITOR, CONSOLE, PREVIEW, DIFF }

package com.android.studio.ml.suggestion.controls

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.intellij.openapi.editor.Editor
import org.jetbrains.jewel.ui.component.Text

/** The one editor that all of these controls are in. */
internal fun List<EditorSuggestionControl>.uniqueEditor(): Editor = map { it.editor }.distinct().single()

/** The "Tab to complete" hint shown after the active suggestion's line. */
@Composable
internal fun TabToCompletePanelContent(lineHeight: Int, backgroundColor: Color) {
  Box(Modifier.height(lineHeight.dp).background(backgroundColor)) { Text("Tab to complete") }
}

package com.android.studio.ml.suggestion.controls

import com.intellij.openapi.editor.Editor
import java.awt.Rectangle

/** The part of [editor]'s text in view (this editor pins no lines above the text). */
internal fun visibleAreaWithoutStickyLines(editor: Editor): Rectangle = editor.scrollingModel.visibleArea

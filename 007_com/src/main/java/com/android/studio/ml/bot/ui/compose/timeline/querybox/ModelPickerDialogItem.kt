package com.android.studio.ml.bot.ui.compose.timeline.querybox

/**
 * Common type of every row in the model picker dialog, selectable or not.
 */
sealed interface ModelPickerDialogItem {
}

/** The line between two sections of the model picker. */
object Divider : ModelPickerDialogItem

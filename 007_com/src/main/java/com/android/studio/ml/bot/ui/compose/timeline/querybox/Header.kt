package com.android.studio.ml.bot.ui.compose.timeline.querybox

/**
 * Carries no data, so every reference is the same single instance.
 */
object Header : ModelPickerDialogItem

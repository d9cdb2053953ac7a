package com.android.studio.ml.bot.ui.compose.timeline.querybox

/** The title of a section of the model picker (a provider's name). */
data class Header(val title: String) : ModelPickerDialogItem

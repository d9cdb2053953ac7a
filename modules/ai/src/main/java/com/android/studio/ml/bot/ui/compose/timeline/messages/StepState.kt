package com.android.studio.ml.bot.ui.compose.timeline.messages

/** Where a plan step shown in the timeline stands. */
enum class StepState { Ongoing, Done, Cancelled }

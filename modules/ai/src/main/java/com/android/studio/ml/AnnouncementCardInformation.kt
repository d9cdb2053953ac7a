package com.android.studio.ml

import org.jetbrains.jewel.ui.icon.IconKey

/** An announcement shown as a card in the chat: its [title], [markdown] text and [icon]; what a click and Dismiss do. */
class AnnouncementCardInformation(
  val title: String,
  val markdown: String,
  val icon: IconKey,
  val onClick: () -> Unit,
  val onDismiss: () -> Unit,
)

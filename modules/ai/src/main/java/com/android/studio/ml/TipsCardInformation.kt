package com.android.studio.ml

/** The tips shown as a card in the chat, as [markdown] text. */
class TipsCardInformation(val markdown: String)

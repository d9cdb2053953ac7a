package com.android.studio.ml

/** The note shown in an empty chat: [markdown] text, whose links go to [onUrlClick]. */
class ChatWelcomeInformation(val markdown: String, val onUrlClick: (String) -> Unit)

package com.android.studio.ml.npa.logs

import com.android.tools.idea.studiobot.prompts.Prompt

/** The messages one a line each: the kind of message, then its text. */
fun List<Prompt.Message>.formatAsPrettyString(): String =
  joinToString("\n") { message ->
    val text = (message as? Prompt.ChunkedMessage)?.chunks?.joinToString(" ") { (it as? Prompt.TextChunk)?.text ?: it.toString() } ?: message.toString()
    "${message::class.simpleName}: $text"
  }

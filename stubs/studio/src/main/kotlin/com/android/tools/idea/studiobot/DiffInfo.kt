// Stand-in for the IDE's LLM API DiffInfo: a file's change (old and new text, unified diff, counts), for new and
// deleted files too.
package com.android.tools.idea.studiobot

/** The change from [oldText] to [newText] (a missing text counts as empty: a new or deleted file). */
data class DiffInfo(val oldText: String?, val newText: String?, val diffString: String, val plus: Int, val minus: Int)

fun getDiffInfo(oldText: String?, newText: String?): DiffInfo =
  getDiff(oldText ?: "", newText ?: "").let { DiffInfo(oldText, newText, it.diff, it.plus, it.minus) }

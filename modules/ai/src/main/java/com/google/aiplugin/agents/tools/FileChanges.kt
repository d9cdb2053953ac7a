package com.google.aiplugin.agents.tools

import com.android.tools.idea.studiobot.Diff

/** A change an agent tool made to a file, as the chat's changes list holds it. */
typealias FileChange = com.android.tools.idea.studiobot.FileChange

/** The diff from [current] to [new]. */
fun getDiff(current: String, new: String): Diff = com.android.tools.idea.studiobot.getDiff(current, new)

// Stand-in for the IDE's LLM API FileChange: a file a tool changed, with its text before and after.
package com.android.tools.idea.studiobot

data class FileChange(val path: String, val before: String?, val after: String?)

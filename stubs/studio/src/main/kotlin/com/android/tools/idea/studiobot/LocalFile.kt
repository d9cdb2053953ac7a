// Stand-in for the IDE's LLM API LocalFile: a local file an answer used, by path.
package com.android.tools.idea.studiobot

data class LocalFile(val fullPath: String)

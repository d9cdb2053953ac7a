package com.google.studiobot.datamodel.data

/** Binary data with its MIME type, as the IDE's LLM API holds it. */
typealias Blob = com.android.tools.idea.studiobot.Blob

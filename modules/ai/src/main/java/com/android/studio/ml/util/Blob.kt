package com.android.studio.ml.util

/** An attachment's bytes and type: the LLM API's blob (the service interface and its implementation name both). */
typealias Blob = com.android.tools.idea.studiobot.Blob

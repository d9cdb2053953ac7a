// Stand-in for the IDE's LLM API StatusRuntimeException: a model request failed with a Status.
package com.android.tools.idea.studiobot

class StatusRuntimeException(val status: Status, message: String? = null) : RuntimeException(message ?: status.name)

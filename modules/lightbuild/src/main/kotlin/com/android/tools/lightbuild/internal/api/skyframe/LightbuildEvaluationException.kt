package com.android.tools.lightbuild.internal.api.skyframe

/** A build evaluation failure with a message for the user. */
class LightbuildEvaluationException(message: String, cause: Throwable? = null) : Exception(message, cause)

package com.android.tools.sdv.bundle

/** A service bundle cannot be generated; the message says why. */
class SdvGenerationException(message: String) : Exception(message)

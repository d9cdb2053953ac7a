package com.android.tools.asfp.config

/** Thrown when decoding a config file, or the configuration options within, fails from incorrect/malformed inputs */
class MalformedConfigException(message: String, cause: Throwable): Exception(message, cause)

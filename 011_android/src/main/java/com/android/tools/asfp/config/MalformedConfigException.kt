/*
 * Exception carrying a message and the underlying cause of a bad config.
 */
package com.android.tools.asfp.config

class MalformedConfigException(message: String, cause: Throwable):Exception(
	message, cause
)

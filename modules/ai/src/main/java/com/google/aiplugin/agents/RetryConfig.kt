package com.google.aiplugin.agents

/** How a failed model call is retried: up to [maxRetries] more times, the first after [delaySeconds]. */
data class RetryConfig(val maxRetries: Int = 3, val delaySeconds: Double = 0.0)

/** The retries an agent makes unless its caller says otherwise. */
val defaultRetryConfig: RetryConfig = RetryConfig()

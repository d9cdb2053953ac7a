package com.google.aiplugin.agents

import com.android.tools.idea.studiobot.Status

/**
 * Configuration options for running an agent.
 *
 * This data class allows for customization of the agent's behavior during a run.
 *
 * @property maxLlmCalls The maximum number of calls to the Large Language Model.
 * @property maxRetries How many times a failed model call is retried.
 */
data class RunConfig(val maxLlmCalls: Int = 50, val maxRetries: Int = 3, val retryConfig: RetryConfig = RetryConfig(maxRetries),
                     val maxTotalRetries: Int? = null) {
  /** A run of at most [maxLlmCalls] model calls, each retried as [retryConfig] says. */
  constructor(maxLlmCalls: Int, retryConfig: RetryConfig) : this(maxLlmCalls, retryConfig.maxRetries, retryConfig)

  /** A run whose failed calls are retried as [retryConfigs] says for their status (the most retries any status gets). */
  constructor(maxLlmCalls: Int, retryConfigs: Map<Status, RetryConfig>, maxTotalRetries: Int?) :
    this(maxLlmCalls, retryConfigs.values.maxOfOrNull { it.maxRetries } ?: 3, maxTotalRetries = maxTotalRetries)
}

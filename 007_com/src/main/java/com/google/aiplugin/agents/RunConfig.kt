package com.google.aiplugin.agents

/**
 * Configuration options for running an agent.
 *
 * This data class allows for customization of the agent's behavior during a run.
 *
 * @property maxLlmCalls The maximum number of calls to the Large Language Model.
 */
data class RunConfig(val maxLlmCalls: Int = 50)

/*
 * Holds the environment variables and build flags used for a sync.
 */
package com.android.tools.asfp.config

data class SyncConfig(val environmentVars: Map<String, String>, val buildFlags: List<String>)

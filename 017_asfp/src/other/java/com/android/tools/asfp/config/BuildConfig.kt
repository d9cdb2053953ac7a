/*
 * Holds extra build flags and environment variables, both empty when omitted.
 */
package com.android.tools.asfp.config

data class BuildConfig(
  val flags: List<String> = emptyList(),
  val env: Map<String, String> = emptyMap(),
)

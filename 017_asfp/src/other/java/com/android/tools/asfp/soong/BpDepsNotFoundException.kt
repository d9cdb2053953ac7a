package com.android.tools.asfp.soong

/**
 * Indicates that a required Soong artifact (dependency graph) was not found when it was expected to
 * be found.
 */
internal class BpDepsNotFoundException(
  message: String =
    "Required Soong dependency graph artifacts not found: module_bp_java_deps.json and module_bp_cc_deps.json"
) : Exception(message)

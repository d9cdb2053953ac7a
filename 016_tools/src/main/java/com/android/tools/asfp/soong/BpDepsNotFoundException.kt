/*
 * Exception whose default message names both Soong dependency-graph JSON files it needs.
 */
package com.android.tools.asfp.soong

class BpDepsNotFoundException(message: String =
    "Required Soong dependency graph artifacts not found: " +
        "module_bp_java_deps.json and module_bp_cc_deps.json"
) : Exception(message)

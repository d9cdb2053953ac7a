package com.android.tools.asfp.run.handlers

/**
 * Represents a target to be run.
 */
data class RunTarget(val moduleName: String?, val className: String?, val methodName: String?) {

  companion object {

    /**
     * Every field is null, and data class equality makes any all-null target equal to this one.
     */
    val EMPTY = RunTarget(null, null, null)
  }
}

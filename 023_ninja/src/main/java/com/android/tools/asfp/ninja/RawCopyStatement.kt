/*
 * Pairs a copy statement's raw output and input paths with their scope.
 */
package com.android.tools.asfp.ninja

class RawCopyStatement(val rawOutput: String, val rawInput: String, val scope: NinjaScope)

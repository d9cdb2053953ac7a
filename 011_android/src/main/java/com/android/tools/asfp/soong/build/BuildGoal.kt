/*
 * Names a build goal; phony unless its single path equals name.
 */
package com.android.tools.asfp.soong.build

data class BuildGoal(val name: String, val paths: List<String>) {
  val isPhony: Boolean
    get() = paths.size != 1 || paths[0] != name
}

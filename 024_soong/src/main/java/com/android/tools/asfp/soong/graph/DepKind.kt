/*
 * Lists the five kinds a Dependency edge can take, as its kind.
 */
package com.android.tools.asfp.soong.graph

enum class DepKind {
  LIB,

  STATIC_LIB,

  SDK,

  SOURCE_PROVIDER,

  PLUGIN,
}

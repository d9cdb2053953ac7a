/*
 * Lists the jdeps.json field names the parser recognizes; their order fixes the indices selectName
 * returns.
 */
package com.android.tools.asfp.soong

internal enum class JdepsKey(val key: String) {
  MODULE_TYPE("module_type"),
  DEPENDENCIES("dependencies"),
  SRCS("srcs"),
  AIDL_INCLUDE_DIRS("aidl_include_dirs"),
  JARJAR_RULES("jarjar_rules"),
  JARS("jars"),
  CLASS("class"),
  INSTALLED("installed"),
  SRCJARS("srcjars"),
  PATH("path"),
  STATIC_LIBS("static_libs"),
  LIBS("libs"),
  ASSET_DIRS("asset_dirs"),
  RESOURCE_DIRS("resource_dirs")
}

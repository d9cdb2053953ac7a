/*
 * Names the JSON fields of each jdeps module entry, and the parser builds its selectName options
 * from these entries in declaration order.
 */
package com.android.tools.asfp.soong

/**
 * Ordinals must match option indices, so reordering or inserting entries changes which field each
 * parser branch reads; CLASS, INSTALLED and AIDL_INCLUDE_DIRS are matched but skipped.
 */
internal enum class JdepsKey(val key: String) {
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
    RESOURCE_DIRS("resource_dirs"),
}

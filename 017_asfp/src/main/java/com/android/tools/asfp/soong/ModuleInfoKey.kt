/*
 * Lists the JSON field names read from module info entries, and gives each constant its literal
 * key.
 */
package com.android.tools.asfp.soong

/**
 * Declaration order matters: ModuleInfoJsonKeys is built from entries in order, so an index that
 * selectName returns for those options equals the matching constant's ordinal.
 */
internal enum class ModuleInfoKey(val key: String) {
  /**
   * TYPE is read from the "class" field.
   */
  TYPE("class"),
  PATH("path"),
  TAGS("tags"),
  INSTALLED("installed"),
  COMPATIBILITY_SUITES("compatibility_suites"),
  AUTO_TEST_CONFIG("auto_test_config"),
  MODULE_NAME("module_name"),
  TEST_CONFIG("test_config"),
  DEPENDENCIES("dependencies"),
  SHARED_LIBS("shared_libs"),
  SYSTEM_SHARED_LIBS("system_shared_libs"),
  SRCS("srcs"),
  SRCJARS("srcjars"),
  CLASSESJAR("classes_jar"),
  TEST_MAINLINE_MODULES("test_mainline_modules"),
  IS_UNIT_TEST("is_unit_test"),
  TEST_OPTIONS_TAGS("test_options_tags"),
  DATA("data"),
  RUNTIME_DEPENDENCIES("runtime_dependencies"),
  STATIC_DEPENDENCIES("static_dependencies"),
  DATA_DEPENDENCIES("data_dependencies"),
  SUPPORTED_VARIANTS("supported_variants"),
  HOST_DEPENDENCIES("host_dependencies"),
  TARGET_DEPENDENCIES("target_dependencies")
}

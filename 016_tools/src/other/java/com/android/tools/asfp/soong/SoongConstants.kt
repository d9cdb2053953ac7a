/*
 * Shared string constants for Soong-related names: an environment variable name, a module info
 * file name, and relative paths under out/soong and external/kotlinc for dependency JSON and
 * Kotlin stdlib jars.
 */
package com.android.tools.asfp.soong

const val ANDROID_PRODUCT_OUT = "ANDROID_PRODUCT_OUT"
const val MODULE_INFO_JSON = "module-info.json"
const val JAVA_DEPS_PATH = "out/soong/module_bp_java_deps.json"
const val CC_DEPS_PATH = "out/soong/module_bp_cc_deps.json"
const val KOTLIN_STDLIB_NAME = "kotlin-stdlib"
const val KOTLIN_STDLIB_DIR = "external/kotlinc/lib"
const val KOTLIN_STDLIB_CLASSJAR = "kotlin-stdlib.jar"
const val KOTLIN_STDLIB_SRCJAR = "kotlin-stdlib-sources.jar"

const val GEMINI_UTILS_DIR = "vendor/unbundled_google/tools/gemini-utils"

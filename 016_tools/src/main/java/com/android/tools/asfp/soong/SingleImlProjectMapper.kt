package com.android.tools.asfp.soong

import java.nio.file.Path

const val SOURCE_IML_NAME = "source"
const val TEST_IML_NAME = "test"
/**
 * The name itself carries the "[read-only]" marker.
 */
const val GEN_IML_NAME = ".gen-source [read-only]"
const val LIBRARY_NAME = "project-jars"
const val GEN_DOC_DIR = ".gen-info"

const val GEN_DOC_FILE = "README"
// language=TEXT
const val GEN_DOC_FILE_CONTENTS =
  """
  This module contains generated sources (e.g., AIDL, protos)
  to help with dependency and symbol resolution.

  Don't edit these files directly. Modify the original sources
  and build the project to update the generated code here.
"""

const val EXCLUDE_DEPTH = -1
val CORE_ANDROID_LIBRARIES = setOf("framework", "ext", "core-all")

/**
 * A relative path with no leading slash.
 */
val GEMINI_TOOLS =
  setOf(Path.of("vendor/unbundled_google/tools/gemini-utils"))

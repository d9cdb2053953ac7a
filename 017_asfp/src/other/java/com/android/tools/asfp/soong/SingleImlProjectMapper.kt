package com.android.tools.asfp.soong

const val SOURCE_IML_NAME = "source"
const val GEN_IML_NAME = ".gen-source [read-only]"
const val LIBRARY_NAME = "project-jars"
const val GEN_DOC_DIR = ".gen-info"
const val GEN_DOC_FILE = "README"
/**
 * Raw string with no trimIndent, so the leading newline and indentation stay in the text.
 */
const val GEN_DOC_FILE_CONTENTS = """
  This module contains generated sources (e.g., AIDL, protos)
  to help with dependency and symbol resolution.

  Don't edit these files directly. Modify the original sources
  and build the project to update the generated code here.
"""

const val EXCLUDE_DEPTH = -1

val CORE_ANDROID_LIBRARIES = setOf("framework", "ext", "core-all")

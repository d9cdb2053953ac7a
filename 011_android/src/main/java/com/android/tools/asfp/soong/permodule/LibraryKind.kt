/*
 * Kinds of library; buildTargets puts only LOCAL_HEADER class jars in the processor pass.
 */
package com.android.tools.asfp.soong.permodule

enum class LibraryKind { PREBUILT, CLASS_JAR, HEADER, LOCAL_HEADER, R, SDK }

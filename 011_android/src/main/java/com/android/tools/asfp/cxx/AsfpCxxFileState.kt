/*
 * Per-file compile status reported for an open C/C++ file.
 */
package com.android.tools.asfp.cxx

enum class AsfpCxxFileState {
    T1_INDEXING_OR_PARSING,
    T2_EXACT,
    T2_MISSING_INPUTS,
    T3_NOT_IN_BUILD_GRAPH,
    INDEX_FAILED,
    INDEX_CANCELLED,
    NINJA_NOT_GENERATED,
}

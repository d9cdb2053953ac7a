package com.android.tools.asfp.soong.permodule

/** The kind of an IDE module. */
enum class IdeModuleKind {
    /**
     * Reordering these constants changes their ordinals and compareTo results.
     */
    SOONG,
    THIN,
    SHARED,
}

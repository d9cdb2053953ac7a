package com.android.tools.asfp.soong.render

/**
 * How R classes are compiled.
 */
enum class RMode {
    /**
     * Library-style R: non-`final` `static int` fields.
     */
    LIBRARY,

    /**
     * App-style R: `static final int` fields.
     */
    APP_COMPILED,
}

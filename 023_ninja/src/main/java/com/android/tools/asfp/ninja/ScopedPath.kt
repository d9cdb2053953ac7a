/*
 * Pairs a raw path string with the NinjaScope it belongs to.
 */
package com.android.tools.asfp.ninja

class ScopedPath(val rawPath: String, val scope: NinjaScope)

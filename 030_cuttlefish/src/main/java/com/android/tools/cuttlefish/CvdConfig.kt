/*
 * Pairs a build-top path string with a lunch target string.
 */
package com.android.tools.cuttlefish

data class CvdConfig(val androidBuildTop:String, val lunchTarget:String)

/*
 * Wraps a list of cvd groups, each of which holds its own instances.
 */
package com.android.tools.cuttlefish

data class CvdFleet(val groups:List<CvdGroup>)

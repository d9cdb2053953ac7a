/*
 * Holds a named group together with its list of instances.
 */
package com.android.tools.cuttlefish

data class CvdGroup(val groupName: String, val instances: List<CvdInstance>)

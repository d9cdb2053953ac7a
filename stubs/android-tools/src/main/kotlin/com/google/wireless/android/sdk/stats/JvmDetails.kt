// Stand-in for the usage-statistics message com.google.wireless.android.sdk.stats.JvmDetails.
package com.google.wireless.android.sdk.stats

data class JvmDetails(val name: String, val version: String, val vendor: String)

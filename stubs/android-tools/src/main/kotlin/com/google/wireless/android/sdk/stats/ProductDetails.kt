// Stand-in for the usage-statistics message com.google.wireless.android.sdk.stats.ProductDetails.
package com.google.wireless.android.sdk.stats

data class ProductDetails(val product: String, val version: String)

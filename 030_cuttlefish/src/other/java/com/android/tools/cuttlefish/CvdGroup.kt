/*
 * Gson maps the JSON keys group_name and start_time onto these properties.
 */
package com.android.tools.cuttlefish

import com.google.gson.annotations.SerializedName

data class CvdGroup(@SerializedName("group_name")val groupName:String, val instances:List<CvdInstance>, @SerializedName("start_time")val startTime:String)

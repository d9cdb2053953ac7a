/*
 * Holds one model entry from an LM Studio server reply, read from JSON by Gson.
 */
package com.android.studio.ml.backends.local.lmstudio

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

/** A model as the LM Studio server describes it (`api/v0/models`). */
data class LmStudioModel(
  val id: String,
  val type: String? = null,
  val publisher: String? = null,
  val arch: String? = null,
  val state: String? = null,
  @SerializedName("max_context_length") val maxContextLength: Int? = null,
) {
  companion object {
    /**
     * The max_context_length key maps to maxContextLength through its SerializedName, and the
     * other fields match JSON keys by name.
     */
    fun fromJson(json: String): LmStudioModel = Gson().fromJson(json, LmStudioModel::class.java)
  }
}

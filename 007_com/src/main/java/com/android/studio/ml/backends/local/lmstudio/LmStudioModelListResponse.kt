package com.android.studio.ml.backends.local.lmstudio

import com.google.gson.Gson

/** The answer of the LM Studio server's `api/v0/models`. */
data class LmStudioModelListResponse(val data: List<LmStudioModel> = emptyList()) {
  companion object {
    fun fromJson(json: String): LmStudioModelListResponse = Gson().fromJson(json, LmStudioModelListResponse::class.java)
  }
}

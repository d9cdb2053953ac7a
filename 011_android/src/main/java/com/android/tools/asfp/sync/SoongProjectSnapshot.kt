/*
 * Holds a sync state and an optional project model as one value that converts to and from JSON
 * text through one shared Json format.
 */
package com.android.tools.asfp.sync

import com.android.tools.asfp.soong.SoongIdeaProject
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class SoongProjectSnapshot(
  val syncState: SoongSyncState,
  val projectModel: SoongIdeaProject? = null,
) {
  companion object {
    /**
     * Lets decoding skip fields the classes don't declare.
     */
    val jsonFormat = Json { ignoreUnknownKeys = true }

    fun fromJson(json: String) =
      jsonFormat.decodeFromString(SoongProjectSnapshot.serializer(), json)
  }

  fun toJson(): String {
    return jsonFormat.encodeToString(SoongProjectSnapshot.serializer(), this)
  }
}

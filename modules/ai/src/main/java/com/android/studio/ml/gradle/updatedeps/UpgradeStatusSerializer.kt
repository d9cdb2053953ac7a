package com.android.studio.ml.gradle.updatedeps

import com.android.studio.ml.bot.agents.tools.dependency.DependencyUpdaterState
import com.android.studio.ml.bot.agents.tools.dependency.LibraryUpgrade
import com.google.gson.Gson
import com.google.gson.JsonObject

/** Keeps an upgrade's outcome in the tool's response (JSON), so the chat can show it again from the history. */
object UpgradeStatusSerializer {
  private val gson = Gson()

  fun serialize(state: DependencyUpdaterState): String {
    val json = JsonObject()
    json.addProperty("type", state::class.simpleName)
    when (state) {
      is DependencyUpdaterState.UpgradeResult.Upgraded -> json.add("upgrades", gson.toJsonTree(state.upgrades.values.toList()))
      is DependencyUpdaterState.UpgradeResult.Error -> json.addProperty("message", state.message)
      else -> {}
    }
    return gson.toJson(json)
  }

  /** The state [text] holds; text that is not such a state reads as an error with the text. */
  fun deserialize(text: String): DependencyUpdaterState {
    val json = runCatching { gson.fromJson(text, JsonObject::class.java) }.getOrNull()
      ?: return DependencyUpdaterState.UpgradeResult.Error(text)
    return when (json.get("type")?.asString) {
      "Upgraded" -> DependencyUpdaterState.UpgradeResult.Upgraded(
        json.getAsJsonArray("upgrades").map { gson.fromJson(it, LibraryUpgrade.IndividualUpgrade::class.java) }
          .associateBy { it.artifact }.toSortedMap()
      )
      "Error" -> DependencyUpdaterState.UpgradeResult.Error(json.get("message")?.asString ?: "")
      "Initializing" -> DependencyUpdaterState.Initializing
      else -> DependencyUpdaterState.UpgradeResult.Error(text)
    }
  }
}

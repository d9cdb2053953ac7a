package com.android.studio.ml.devmode

import com.intellij.ide.util.PropertiesComponent

/** The kinds of model answers dev mode records and replays. */
enum class DevModeDataType {
  CHAT,
  COMPLETION,
  TRANSFORM;

  companion object {
    private const val AUTO_SAVE_KEY = "com.android.studio.ml.devModeAutoSave"

    /** The kinds saved to the recording file as soon as they are answered; kept in the IDE properties. */
    var autoSave: Set<DevModeDataType>
      get() = toDataTypes(PropertiesComponent.getInstance().getValue(AUTO_SAVE_KEY).orEmpty())
      set(value) = PropertiesComponent.getInstance().setValue(AUTO_SAVE_KEY, toPersistentString(value))

    /** The kinds named in [names] (comma separated, any case; `all` for every kind). */
    fun toDataTypes(names: String): Set<DevModeDataType> =
      names.split(',').map { it.trim().uppercase() }.flatMap { name ->
        if (name == "ALL") entries else entries.filter { it.name == name }
      }.toSet()

    fun toPersistentString(types: Set<DevModeDataType>): String = types.sorted().joinToString(",") { it.name.lowercase() }
  }
}

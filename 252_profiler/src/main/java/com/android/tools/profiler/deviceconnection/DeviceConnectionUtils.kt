package com.android.tools.profiler.deviceconnection

/**
 * Adds a value to a comma-separated global setting on the device.
 *
 * @param setting The global setting key to modify
 * @param value The value to add to the setting
 */
suspend fun DeviceConnection.addToGlobalSetting(setting: String, value: String) {
  val currentValue = getGlobalSetting(setting)

  val values = mutableListOf<String>()
  // A literal "null" or blank value means unset; splitting "" would give one empty entry and write
  // ",a" instead of "a".
  if (currentValue != "null" && currentValue.isNotBlank()) {
    currentValue.split(",").forEach {
      // Existing copies are dropped so the value appears once, at the end: adding "b" to "a,b,c"
      // gives "a,c,b".
      if (it != value) {
        values += it
      }
    }
  }

  setGlobalSetting(setting, (values + value).joinToString(","))
}

/**
 * Removes a value from a comma-separated global setting on the device.
 *
 * @param setting The global setting key to modify
 * @param value The value to remove from the setting
 */
suspend fun DeviceConnection.removeFromGlobalSetting(setting: String, value: String) {
  val currentValue = getGlobalSetting(setting)

  val values = mutableListOf<String>()
  if (currentValue != "null" && currentValue.isNotBlank()) {
    currentValue.split(",").forEach {
      if (it != value) {
        values += it
      }
    }
  }

  // Removing the last entry, e.g. "a" from "a", writes an empty string; the key is not deleted.
  setGlobalSetting(setting, values.joinToString(","))
}

/**
 * Restores a global setting to its original value, deleting it if the original value was "null".
 *
 * @param key The global setting key to restore
 * @param originalValue The original value to restore, or "null" to delete the setting
 */
suspend fun DeviceConnection.restoreGlobalSetting(key: String, originalValue: String) {
  if (originalValue == "null") {
    deleteGlobalSetting(key)
  }
  else {
    setGlobalSetting(key, originalValue)
  }
}

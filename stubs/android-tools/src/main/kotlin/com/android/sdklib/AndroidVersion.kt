// Stand-in for sdklib's AndroidVersion: an API level with an optional SDK extension ("34" or "34-ext8").
package com.android.sdklib

data class AndroidVersion(val apiLevel: Int, val extensionLevel: Int? = null) {
  /** The API level the device's features follow. */
  val featureLevel: Int
    get() = apiLevel

  /** The API level as an [AndroidApiLevel]. */
  val androidApiLevel: AndroidApiLevel
    get() = AndroidApiLevel(apiLevel)

  /** The platform's hash string ("android-34"), which names its folder and target. */
  val platformHashString: String
    get() = "android-$apiLevel"

  val apiStringWithExtension: String
    get() = if (extensionLevel == null) "$apiLevel" else "$apiLevel-ext$extensionLevel"

  companion object {
    fun fromString(value: String): AndroidVersion {
      val parts = value.split("-ext")
      val api = parts[0].toIntOrNull() ?: throw IllegalArgumentException("Invalid Android version: $value")
      val ext = parts.getOrNull(1)?.let { it.toIntOrNull() ?: throw IllegalArgumentException("Invalid Android version: $value") }
      return AndroidVersion(api, ext)
    }
  }
}

package com.android.tools.profiler.core.metadata

import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Missing keys parse to their defaults.
 */
@Serializable
data class RecordingMetadata(
  val type: RecordingType = RecordingType.UNKNOWN,
  val deviceId: String = "",
  val deviceModel: String = "",
  val deviceInfo: DeviceInfo = DeviceInfo(),
) {

  @Serializable
  enum class RecordingType {
    SYSTEM,
    FRAME,
    /**
     * An unlisted type name still makes parse throw.
     */
    UNKNOWN
  }

  @Serializable
  data class DeviceInfo(
    val cpuAbi: String = "",
    val androidApiLevel: String = "",
    val gpuInfo: GpuInfo = GpuInfo(),
  )

  @Serializable
  data class GpuInfo(
    val vendor: String = "",
    val name: String = "",
    val driverVersion: String = "",
  )

  companion object {
    const val METADATA_FILENAME = "metadata.json"

    private val json = Json {
      prettyPrint = true
      // Undeclared keys are skipped, so files with extra fields still parse.
      ignoreUnknownKeys = true
      // Default-valued fields are still written, so the output has every key.
      encodeDefaults = true
    }

    /**
     * Parses a JSON string into RecordingMetadata object.
     *
     * Throws SerializationException if the input is not a valid JSON representation
     * of the object.
     */
    fun parse(jsonString: String): RecordingMetadata = json.decodeFromString(jsonString)

    /**
     * Serializes valid object to a JSON string.
     */
    fun toJsonString(metadata: RecordingMetadata): String = json.encodeToString(metadata)
  }

}

/*
 * Holds a Cuttlefish instance's device properties as plain strings and numbers, keyed by group and
 * instance name. fromDeviceProperties flattens a DeviceProperties into this form, and applyTo
 * writes the values back into a builder. Only non-null fields are written, so any field left null
 * keeps whatever value the builder already has.
 */
package com.android.tools.cuttlefish

import com.android.sdklib.AndroidVersion
import com.android.sdklib.deviceprovisioner.DeviceProperties
import com.android.sdklib.deviceprovisioner.DeviceType
import com.android.sdklib.devices.Abi
import com.intellij.openapi.diagnostic.thisLogger

/** Relevant details of a Cuttlefish device. */
data class CachedCuttlefishDevice(
  val groupName: String,
  val instanceName: String,
  val manufacturer: String? = null,
  val model: String? = null,
  val androidVersion: String? = null,
  val androidRelease: String? = null,
  val abiList: String? = null,
  val deviceType: String? = null,
  val density: Int? = null) {

  /** Copies the cached values that are present into [builder], skipping invalid Android versions. */
  fun applyTo(builder: DeviceProperties.Builder) {
    if (manufacturer != null) {
      builder.manufacturer = manufacturer
    }
    if (model != null) {
      builder.model = model
    }
    if (androidVersion != null) {
      // A version string that AndroidVersion.fromString rejects is logged and skipped, and the
      // remaining fields are still applied.
      try {
        val version = AndroidVersion.fromString(androidVersion)
        builder.androidVersion = version
      }
      catch (e: IllegalArgumentException) {
        thisLogger().warn("Ignoring invalid cached Android version of Cuttlefish instance $groupName/$instanceName: $androidVersion", e)
      }
    }
    if (androidRelease != null) {
      builder.androidRelease = androidRelease
    }
    if (abiList != null) {
      // Splits on commas, matching how fromDeviceProperties joins the list; entries that
      // Abi.getEnum maps to null are dropped.
      builder.abiList = abiList.split(",").mapNotNull { Abi.getEnum(it) }
    }
    if (deviceType != null) {
      // Matches the enum name exactly; an unknown name leaves the builder's deviceType unchanged.
      DeviceType.entries.firstOrNull { it.name == deviceType }?.let { builder.deviceType = it }
    }
    if (density != null) {
      builder.density = density
    }
  }

  companion object {
    /**
     * Creates a [CachedCuttlefishDevice] from the given [DeviceProperties] for the Cuttlefish instance with the given names.
     */
    fun fromDeviceProperties(groupName: String, instanceName: String, properties: DeviceProperties): CachedCuttlefishDevice {
      val manufacturer = properties.manufacturer
      val model = properties.model
      val androidVersion = properties.androidVersion?.apiStringWithExtension
      val androidRelease = properties.androidRelease
      // An empty ABI list is cached as null, so applyTo then leaves the builder's list as it is.
      val abis = properties.abiList.ifEmpty { null }?.joinToString(",") { it.toString() }
      val deviceType = properties.deviceType?.name
      val density = properties.density
      return CachedCuttlefishDevice(groupName, instanceName, manufacturer, model,
        androidVersion, androidRelease, abis, deviceType, density)
    }
  }
}

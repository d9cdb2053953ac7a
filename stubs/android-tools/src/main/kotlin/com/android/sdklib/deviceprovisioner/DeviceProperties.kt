// Stand-in for sdklib's DeviceProperties and its Builder.
package com.android.sdklib.deviceprovisioner

import com.android.sdklib.AndroidVersion
import com.android.sdklib.devices.Abi
import javax.swing.Icon
import kotlin.random.Random

class DeviceProperties(
  val manufacturer: String?,
  val model: String?,
  val androidVersion: AndroidVersion?,
  val androidRelease: String?,
  val abiList: List<Abi>,
  val deviceType: DeviceType?,
  val density: Int?,
  val isVirtual: Boolean?,
  val isRemote: Boolean?,
  val emulatorType: EmulatorType?,
  val icon: Icon?,
) {
  /** The name shown for the device. */
  val title: String
    get() = listOfNotNull(manufacturer, model).joinToString(" ").ifEmpty { "Unknown device" }

  class Builder {
    var manufacturer: String? = null
    var model: String? = null
    var androidVersion: AndroidVersion? = null
    var androidRelease: String? = null
    var abiList: List<Abi> = emptyList()
    var deviceType: DeviceType? = null
    var density: Int? = null
    var isVirtual: Boolean? = null
    var isRemote: Boolean? = null
    var emulatorType: EmulatorType? = null
    var icon: Icon? = null

    /** Reads the properties every Android device reports (getprop names). */
    fun readCommonProperties(properties: Map<String, String>) {
      properties["ro.product.manufacturer"]?.let { manufacturer = it }
      properties["ro.product.model"]?.let { model = it }
      properties["ro.build.version.sdk"]?.toIntOrNull()?.let { androidVersion = AndroidVersion(it) }
      properties["ro.build.version.release"]?.let { androidRelease = it }
      properties["ro.product.cpu.abilist"]?.let { list -> abiList = list.split(",").mapNotNull { Abi.getEnum(it) } }
      properties["ro.sf.lcd_density"]?.toIntOrNull()?.let { density = it }
    }

    /** Fills the device-info record of usage reports, which this stand-in does not keep. */
    fun populateDeviceInfoProto(pluginId: String, serial: String?, properties: Map<String, String>, connectionId: String) {}

    fun randomConnectionId(): String = Random.nextLong().toULong().toString(16)

    fun build() =
      DeviceProperties(manufacturer, model, androidVersion, androidRelease, abiList, deviceType, density,
        isVirtual, isRemote, emulatorType, icon)
  }

  companion object {
    fun build(block: Builder.() -> Unit): DeviceProperties = Builder().apply(block).build()
  }
}

/*
 * Keeps an app-wide list of Cuttlefish device records, stored in a non-roaming XML file and keyed
 * by group name plus instance name. Each public method converts between the stored DeviceState
 * beans and CachedCuttlefishDevice values. Writes copy the current list, change the copy and
 * assign it back to state.devices rather than changing the stored list in place. All four
 * operations are synchronized on the service instance.
 */
package com.android.tools.cuttlefish

import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.RoamingType
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.SimplePersistentStateComponent
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service
import com.intellij.util.xmlb.annotations.Tag

/** A cache that persists Cuttlefish device information across IDE sessions. */
@Service(Service.Level.APP)
@com.intellij.openapi.components.State(
  name = "CuttlefishDeviceCache",
  storages = [Storage("cuttlefish-devices.xml", roamingType = RoamingType.DISABLED)],
)
internal class PersistentCuttlefishDeviceCache :
  SimplePersistentStateComponent<PersistentCuttlefishDeviceCache.State>(State()),
  CuttlefishDeviceCache {

  companion object {
    /** Gets the [PersistentCuttlefishDeviceCache]. */
    fun getInstance(): PersistentCuttlefishDeviceCache = service()
  }

  internal class State : BaseState() {
    /**
     * Entries read from the XML file may have null or empty names; getAll drops those entries, but
     * get and put still match against them.
     */
    var devices: List<DeviceState> by list()
  }

  @Tag("device")
  internal class DeviceState : BaseState() {
    var groupName by string()
    var instanceName by string()
    var manufacturer by string()
    var model by string()
    var androidVersion by string()
    var androidRelease by string()
    var abiList by string()
    var deviceType by string()
    /**
     * Zero means no density is known: fromCachedDevice stores a null density as 0, and
     * toCachedDevice turns 0 or a negative value back into null, so a device put with density null
     * reads back as null.
     */
    var density by property(0)

    fun isInstance(groupName: String, instanceName: String): Boolean =
      this.groupName == groupName && this.instanceName == instanceName

    /**
     * Null names become empty strings, so the returned record always has non-null names even for
     * entries that isValid would reject.
     */
    fun toCachedDevice() =
      CachedCuttlefishDevice(
        groupName = groupName ?: "",
        instanceName = instanceName ?: "",
        manufacturer = manufacturer,
        model = model,
        androidVersion = androidVersion,
        androidRelease = androidRelease,
        abiList = abiList,
        deviceType = deviceType,
        density = if (density > 0) density else null,
      )

    companion object {
      fun fromCachedDevice(device: CachedCuttlefishDevice) =
        DeviceState().also {
          it.groupName = device.groupName
          it.instanceName = device.instanceName
          it.manufacturer = device.manufacturer
          it.model = device.model
          it.androidVersion = device.androidVersion
          it.androidRelease = device.androidRelease
          it.abiList = device.abiList
          it.deviceType = device.deviceType
          it.density = device.density ?: 0
        }
    }
  }

  @Synchronized
  override fun getAll(): List<CachedCuttlefishDevice> {
    // Filter out invalid entries.
    return state.devices.filter(::isValid).map(DeviceState::toCachedDevice)
  }

  @Synchronized
  override fun get(groupName: String, instanceName: String): CachedCuttlefishDevice? {
    // Returns the first matching entry without the isValid check, or null if none matches.
    return state.devices
      .find { it.isInstance(groupName, instanceName) }
      ?.toCachedDevice()
  }

  @Synchronized
  override fun put(device: CachedCuttlefishDevice) {
    val devices = state.devices.toMutableList()
    // Only the first entry with the same names is replaced; any later duplicate stays in the list
    // unchanged.
    val index = devices.indexOfFirst { it.isInstance(device.groupName, device.instanceName) }
    val deviceState = DeviceState.fromCachedDevice(device)
    if (index < 0) {
      devices.add(deviceState)
    } else {
      devices[index] = deviceState
    }
    // Update the persistent state.
    state.devices = devices
  }

  @Synchronized
  override fun remove(groupName: String, instanceName: String) {
    // Update the persistent state.
    state.devices = state.devices.filterNot { it.isInstance(groupName, instanceName) }.toMutableList()
  }

  /**
   * A name that is null or empty makes the entry invalid.
   */
  private fun isValid(deviceState: DeviceState): Boolean {
    // Must have valid group name and instance name.
    return !deviceState.groupName.isNullOrEmpty() && !deviceState.instanceName.isNullOrEmpty()
  }
}

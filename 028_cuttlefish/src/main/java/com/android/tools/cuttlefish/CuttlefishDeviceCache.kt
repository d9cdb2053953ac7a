/*
 * Declares a store of cached Cuttlefish device records addressed by group and instance name.
 */
package com.android.tools.cuttlefish

/**
 * Stores metadata about Cuttlefish devices.
 */
interface CuttlefishDeviceCache {
  operator fun get(groupName: String, instanceName: String): CachedCuttlefishDevice?
  fun put(device: CachedCuttlefishDevice)

  fun remove(groupName: String, instanceName: String)
  fun getAll(): List<CachedCuttlefishDevice>
}

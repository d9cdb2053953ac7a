/*
 * Defines how geolock status is detected and read, with implementations registered under an
 * extension point. current() checks a registry flag on every call: when the flag is on it picks
 * the TestGeolockChecker, otherwise the first registered non-test checker. Callers call
 * checkForGeolock() on the chosen checker and read the result from its geolockState flow.
 */
package com.android.studio.ml.geolock

import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.util.registry.Registry
import kotlinx.coroutines.flow.StateFlow

// This interface lets use hard-migrate a detection methods.
// `plugin.xml` will determine which plugin should be used to detect geolocks.
interface GeolockChecker {

  /**
   * isGeolocked() is true only for Blocked, so Unknown reads as not geolocked.
   */
  enum class GeolockState {
    NotBlocked,
    Blocked,
    Unknown,
  }

  /** Emits information about the current geolock status */
  val geolockState: StateFlow<GeolockState>

  /** True if current location is blocked, false otherwise. */
  fun isGeolocked(): Boolean = geolockState.value == GeolockState.Blocked

  /** Call to trigger the check. */
  fun checkForGeolock()

  companion object {
    private const val TEST_MODE_ENABLED_REGISTRY_KEY = "com.android.studio.ml.testGeolock"

    /**
     * When enabled, [current] returns the [TestGeolockChecker], which lets the user simulate an
     * experience when plugin is geo-locked.
     */
    fun isTestModeEnabled(): Boolean {
      val isEnabled = Registry.get(TEST_MODE_ENABLED_REGISTRY_KEY).asBoolean()
      thisLogger().info("Test mode enabled: $isEnabled")
      return isEnabled
    }

    fun setTestModeEnabled(value: Boolean) {
      thisLogger().info("Setting test mode enabled: $value")
      // Changing this registry value switches which checker later current() calls return.
      Registry.get(TEST_MODE_ENABLED_REGISTRY_KEY).setValue(value)
    }

    // In test mode this throws if no TestGeolockChecker is registered. Otherwise first throws if
    // every registered checker is a TestGeolockChecker.
    fun current(): GeolockChecker =
      (if (isTestModeEnabled()) {
        EP_NAME.findExtensionOrFail(TestGeolockChecker::class.java)
      } else {
        EP_NAME.extensionList.first { it !is TestGeolockChecker }
      })

    internal val EP_NAME = ExtensionPointName.create<GeolockChecker>("com.android.sml.geolockChecker")
  }
}

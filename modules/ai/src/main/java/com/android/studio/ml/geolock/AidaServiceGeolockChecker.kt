/*
 * Exposes the geo-lock result as a state flow that starts Unknown and is set once per
 * checkForGeolock call, after a probe runs on the IO dispatcher in the application scope.
 */
package com.android.studio.ml.geolock

import com.android.studio.ml.aida.AidaGeoLockChecker
import com.android.studio.ml.util.getApplicationScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** Asks the AIDA service (by its geo-lock probe) whether it refuses this user's location. */
class AidaServiceGeolockChecker : GeolockChecker {
  private val state = MutableStateFlow(GeolockChecker.GeolockState.Unknown)

  override val geolockState: StateFlow<GeolockChecker.GeolockState> = state

  override fun checkForGeolock() {
    getApplicationScope().launch(Dispatchers.IO) {
      // Each call builds a new probe, and a check that finishes later overwrites the result of an
      // earlier one.
      state.value = if (AidaGeoLockChecker().isGeoLocked()) GeolockChecker.GeolockState.Blocked else GeolockChecker.GeolockState.NotBlocked
    }
  }
}

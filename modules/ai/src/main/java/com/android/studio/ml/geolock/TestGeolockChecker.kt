package com.android.studio.ml.geolock

import kotlinx.coroutines.flow.MutableStateFlow

/** The geo-lock checker of the registry's test mode: its state is whatever it was last set to. */
class TestGeolockChecker : GeolockChecker {
  override val geolockState = MutableStateFlow(GeolockChecker.GeolockState.NotBlocked)

  override fun checkForGeolock() {}
}

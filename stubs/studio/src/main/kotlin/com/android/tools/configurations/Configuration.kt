// Stand-in for the host's com.android.tools.configurations.Configuration: the device configuration a layout is rendered
// in. This host has no device catalogue: a render's configuration is a phone's default, held in portrait, unless a
// preview changes it.
package com.android.tools.configurations

import com.android.ide.common.resources.Locale
import com.android.resources.Density
import com.android.resources.NightMode
import com.android.resources.ScreenOrientation
import com.android.resources.UiMode
import com.android.sdklib.devices.State

class Configuration {
  var locale: Locale = Locale.create("__")
  var uiMode: UiMode = UiMode.NORMAL
  var nightMode: NightMode = NightMode.NOTNIGHT
  var fontScale: Float = 1f
  var density: Density = Density.MEDIUM
  var deviceState: State? = State(ScreenOrientation.PORTRAIT)
}

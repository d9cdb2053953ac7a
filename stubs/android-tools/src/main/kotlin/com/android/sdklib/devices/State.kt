// Stand-in for sdklib's com.android.sdklib.devices.State: one state of a device (here its orientation).
package com.android.sdklib.devices

import com.android.resources.ScreenOrientation

class State(val orientation: ScreenOrientation)

// Stand-in for the IDE's com.android.tools.adtui.device.FormFactor: the kinds of device an app is made for.
package com.android.tools.adtui.device

enum class FormFactor { MOBILE, WEAR, TV, AUTOMOTIVE, XR }

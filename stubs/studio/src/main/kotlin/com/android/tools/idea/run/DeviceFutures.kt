// Stand-in for the IDE's com.android.tools.idea.run.DeviceFutures: the devices a launch goes to.
package com.android.tools.idea.run

class DeviceFutures(val devices: List<AndroidDevice>)

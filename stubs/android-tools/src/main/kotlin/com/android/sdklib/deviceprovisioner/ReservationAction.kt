// Stand-in for sdklib's device provisioner ReservationAction.
package com.android.sdklib.deviceprovisioner

interface ReservationAction : DeviceAction

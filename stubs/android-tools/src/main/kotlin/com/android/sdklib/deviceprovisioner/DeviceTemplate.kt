// Stand-in for sdklib's device provisioner DeviceTemplate.
package com.android.sdklib.deviceprovisioner

interface DeviceTemplate

// Stand-in for sdklib's device provisioner DuplicateAction.
package com.android.sdklib.deviceprovisioner

interface DuplicateAction : DeviceAction

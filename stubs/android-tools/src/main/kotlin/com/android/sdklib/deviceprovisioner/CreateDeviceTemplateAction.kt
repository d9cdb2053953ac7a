// Stand-in for sdklib's device provisioner CreateDeviceTemplateAction.
package com.android.sdklib.deviceprovisioner

interface CreateDeviceTemplateAction : DeviceAction

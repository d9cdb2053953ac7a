// Stand-in for sdklib's device provisioner Extension.
package com.android.sdklib.deviceprovisioner

interface Extension

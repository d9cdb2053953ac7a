package com.android.tools.cuttlefish

import com.android.sdklib.deviceprovisioner.DeviceHandle
import kotlinx.coroutines.flow.first

/**
 * Returns whether or not for all [CvdInstance] in [cvdGroup] there is
 * a corresponding [DeviceHandle] in [devices].
 */
internal suspend fun allInstancesHaveDevice(
    devices: List<DeviceHandle>,
    cvdGroup: CvdGroup
): Boolean {
    for (instance in cvdGroup.instances) {
        val identifier = "Cuttlefish${cvdGroup.groupName}${instance.instanceName}"
        val stateFlow = devices.firstOrNull { it.id.identifier == identifier }?.stateFlow ?: return false
        // Suspends until the matching device stops transitioning, so a true result means every
        // device has settled.
        stateFlow.first { !it.isTransitioning }
    }
    return true
}

/*
 * Fetches every system property of the device with the given serial number through adblib's device
 * property service and returns them keyed by property name.
 */
package com.android.tools.altlang.attach.device

import com.android.adblib.AdbSession
import com.android.adblib.DeviceSelector
import com.android.adblib.deviceProperties

interface PropertyFetcher {

    suspend fun getprop(serialNumber: String): Map<String, String>

    companion object {
        fun create(adbSession: AdbSession): PropertyFetcher {
            return object : PropertyFetcher {
                override suspend fun getprop(serialNumber: String): Map<String, String> {
                    val propertyCollector = adbSession.deviceServices.deviceProperties(
                        DeviceSelector.fromSerialNumber(
                            serialNumber
                        )
                    )
                    // associate keeps the last value when a name appears more than once, so the
                    // map never holds duplicate keys.
                    return propertyCollector.all().associate {
                        it.name to it.value
                    }
                }
            }
        }
    }
}

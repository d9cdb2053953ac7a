package com.android.tools.cuttlefish

import com.android.tools.cuttlefish.utils.OperationResult

/**
 * Each operation returns its outcome through OperationResult, with a String describing any
 * failure.
 */
interface CuttlefishDeviceManager {

    suspend fun fleet(): OperationResult<CvdFleet, String>
    suspend fun create(cuttlefishDeviceConfig: CuttlefishDeviceConfig): OperationResult<CvdGroup, String>
    suspend fun delete(instanceGroup: String): OperationResult<Unit, String>
    suspend fun start(groupName: String, instanceName: String): OperationResult<Unit, String>
    suspend fun stop(instanceGroup: String, instanceName: String): OperationResult<Unit, String>
}

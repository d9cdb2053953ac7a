package com.android.tools.cuttlefish.hostorch

import com.android.tools.cuttlefish.utils.OperationResult
import com.google.android_cuttlefish.base.cvd.cuttlefish.host.commands.cvd.cli.parser.CvdConfig

/**
 * The Cuttlefish Host Orchestrator Client Interface.
 *
 * This interface defines the methods for a Cuttlefish Host Orchestrator client, allowing clients to create,
 * start, stop, delete and list CVDs.
 */
interface CuttlefishHostOrchestratorClient {
    /**
     * Requests the API to create a Cuttlefish Virtual Device.
     *
     * @param envSpec The environment specification for the Cvd instance to be created.
     * @return An `OperationResult` containing the response or an error message.
     */
    suspend fun createCVD(envSpec: CvdConfig.EnvironmentSpecification): OperationResult<CVDResponse, String>

    /**
     * Starts the CVD group on the API.
     */
    suspend fun startCVDGroup(group: String): OperationResult<Unit, String>

    /**
     * Stops the CVD group on the API.
     */
    suspend fun stopCVDGroup(group: String): OperationResult<Unit, String>

    /**
     * Deletes the CVD group on the API.
     */
    suspend fun deleteCVDGroup(group: String): OperationResult<Unit, String>

    /**
     * Requests the list of CVDs from the API.
     *
     * @return An `OperationResult` containing a `CVDResponse` or an error message.
     */
    suspend fun cvds(): OperationResult<CVDResponse, String>
}

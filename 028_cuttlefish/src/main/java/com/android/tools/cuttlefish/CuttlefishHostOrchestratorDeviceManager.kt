package com.android.tools.cuttlefish

import com.android.tools.cuttlefish.hostorch.CVD
import com.android.tools.cuttlefish.hostorch.CuttlefishHostOrchestratorClient
import com.android.tools.cuttlefish.utils.OperationResult
import com.google.android_cuttlefish.base.cvd.cuttlefish.host.commands.cvd.cli.parser.CvdConfig
import java.io.File

/**
 * Runs the [CuttlefishDeviceManager] operations through the Host Orchestrator: a device config
 * becomes an environment specification, and the orchestrator's cvds become groups of instances.
 * Start and stop act on the whole group of the instance.
 */
class CuttlefishHostOrchestratorDeviceManager(private val client: CuttlefishHostOrchestratorClient) :
  CuttlefishDeviceManager {

  override suspend fun fleet(): OperationResult<CvdFleet, String> =
    client.cvds().map { response -> CvdFleet(response.cvds.orEmpty().toGroups()) }

  override suspend fun create(cuttlefishDeviceConfig: CuttlefishDeviceConfig): OperationResult<CvdGroup, String> {
    val envSpec =
      try {
        environmentSpecification(cuttlefishDeviceConfig)
      } catch (e: Exception) {
        return OperationResult.Error("Failed to read the Cuttlefish configuration: ${e.message}")
      }
    return when (val result = client.createCVD(envSpec)) {
      is OperationResult.Error -> result
      is OperationResult.Ok ->
        result.value.cvds.orEmpty().toGroups().firstOrNull()?.let { OperationResult.Ok(it) }
          ?: OperationResult.Error("The host orchestrator created no devices")
    }
  }

  override suspend fun delete(instanceGroup: String) = client.deleteCVDGroup(instanceGroup)

  override suspend fun start(groupName: String, instanceName: String) = client.startCVDGroup(groupName)

  override suspend fun stop(instanceGroup: String, instanceName: String) = client.stopCVDGroup(instanceGroup)

  private fun List<CVD>.toGroups(): List<CvdGroup> =
    groupBy { it.group }.map { (group, cvds) ->
      CvdGroup(group, cvds.map { CvdInstance(it.adbPort.toIntOrNull() ?: 0, it.name, it.status) })
    }

  /**
   * A canonical config is read from its file; a local build uses the host and product output
   * folders, with the chosen cvd config as the instance's template.
   */
  private fun environmentSpecification(config: CuttlefishDeviceConfig): CvdConfig.EnvironmentSpecification =
    when (config) {
      is CuttlefishCanonicalDeviceConfig ->
        File(config.canonicalConfigPath).inputStream().use { CvdConfig.EnvironmentSpecification.parseFrom(it) }
      is CuttlefishLocalBuildDeviceConfig -> localBuild(config.hostPath, config.targetPath, config.config)
      is CuttlefishDefaultLocalBuildDeviceConfig ->
        localBuild(
          "${config.repoRoot}/out/host/linux-x86",
          "${config.repoRoot}/out/target/product/${config.lunchTarget}",
          null,
        )
    }

  private fun localBuild(hostPath: String, targetPath: String, template: String?) =
    CvdConfig.EnvironmentSpecification.newBuilder()
      .apply {
        commonBuilder.hostPackage = hostPath
        addInstancesBuilder().apply {
          diskBuilder.defaultBuild = targetPath
          template?.let { importTemplate = it }
        }
      }
      .build()
}

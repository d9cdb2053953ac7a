/*
 * Declares suspending operations to create, list, stop and start Cuttlefish instances, which are
 * addressed by group and instance name.
 */
package com.android.tools.cuttlefish

import com.intellij.openapi.project.Project

interface CuttlefishDeviceManager {
  /**
   * The result is nullable, so callers must handle a null group.
   */
  suspend fun create(project: Project, cuttlefishDeviceConfig: CuttlefishDeviceConfig): CvdGroup?
  suspend fun fleet(): CvdFleet?
  suspend fun stop(instanceGroup: String, instanceName: String): Int
  suspend fun start(groupName: String, instanceName: String): Int
}

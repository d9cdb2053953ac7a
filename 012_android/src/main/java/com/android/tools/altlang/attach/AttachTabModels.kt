package com.android.tools.altlang.attach

import com.android.tools.altlang.attach.device.ProcessMemoryReader
import com.android.tools.altlang.attach.device.ProcessMemoryRegionFetcher
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.observable.properties.PropertyGraph
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope

/**
 * Bundles the models and a shared [PropertyGraph] for the attach tab.
 *
 * Dependency order:
 * 1. [filterModel]
 * 2. [deviceModel]
 * 3. [processModel] -- depends on filterModel and deviceModel
 * 4. [memoryRegionModel] -- depends on processModel and deviceModel
 * 5. [systemProcessChooserModel] -- depends on all of the above
 */
class AttachTabModels(log: Logger, tabScope: CoroutineScope, project: Project, memoryRegionFetcher: ProcessMemoryRegionFetcher, memoryReader: ProcessMemoryReader) {
  /**
   * All models share one graph, so properties in one model can depend on properties in another.
   */
  private val propertyGraph = PropertyGraph()

  /**
   * Kotlin runs these initializers from top to bottom. Each model must stay below the models it
   * takes, or it would receive a reference that is not yet set.
   */
  val filterModel = FilterModel(propertyGraph)
  val deviceModel = DeviceModel(log, propertyGraph)
  val processModel = ProcessModel(propertyGraph, filterModel, deviceModel, ProcessInfoColumn.DEFAULT_COLUMNS)
  val memoryRegionModel =
    MemoryRegionModel(log, tabScope, propertyGraph, memoryRegionFetcher, memoryReader, processModel, deviceModel, project)
  val systemProcessChooserModel =
    SystemProcessChooserModel(log, propertyGraph, deviceModel, filterModel, processModel, memoryRegionModel)
}

// Stand-in for the IntelliJ Platform's com.intellij.openapi.projectRoots.impl.ProjectJdkImpl: an SDK kept in memory.
package com.intellij.openapi.projectRoots.impl

import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.projectRoots.SdkAdditionalData
import com.intellij.openapi.projectRoots.SdkModificator
import com.intellij.openapi.projectRoots.SdkTypeId
import com.intellij.openapi.roots.OrderRootType
import com.intellij.openapi.roots.RootProvider
import com.intellij.openapi.vfs.VirtualFile

class ProjectJdkImpl(override val name: String, override val sdkType: SdkTypeId, homePath: String? = null, versionString: String? = null) : Sdk {
  override var homePath: String? = homePath
    private set
  override var versionString: String? = versionString
    private set
  override var sdkAdditionalData: SdkAdditionalData? = null
    private set
  private var roots: Map<OrderRootType, List<VirtualFile>> = emptyMap()

  override val rootProvider: RootProvider = object : RootProvider {
    override fun getFiles(rootType: OrderRootType): Array<VirtualFile> = roots[rootType].orEmpty().toTypedArray()
  }

  override val sdkModificator: SdkModificator
    get() = object : SdkModificator {
      override var homePath = this@ProjectJdkImpl.homePath
      override var versionString = this@ProjectJdkImpl.versionString
      private var data = sdkAdditionalData
      private val newRoots = roots.mapValues { it.value.toMutableList() }.toMutableMap()

      override fun removeAllRoots() = newRoots.clear()

      override fun addRoot(root: VirtualFile, rootType: OrderRootType) {
        newRoots.getOrPut(rootType) { mutableListOf() } += root
      }

      override fun setSdkAdditionalData(data: SdkAdditionalData?) {
        this.data = data
      }

      // Applies without a write action; the platform's commitChanges must run inside one.
      override fun commitChanges() {
        this@ProjectJdkImpl.homePath = homePath
        this@ProjectJdkImpl.versionString = versionString
        sdkAdditionalData = data
        roots = newRoots.toMap()
      }
    }

  override fun toString() = "$name ($sdkType, $homePath)"
}

// Stand-in for the IntelliJ Platform's com.intellij.openapi.projectRoots.ProjectJdkTable: the SDKs the IDE knows
// (kept for the IDE's run).
package com.intellij.openapi.projectRoots

import com.intellij.openapi.projectRoots.impl.ProjectJdkImpl
import java.util.concurrent.CopyOnWriteArrayList

open class ProjectJdkTable {
  private val sdks = CopyOnWriteArrayList<Sdk>()

  val allJdks: Array<Sdk>
    get() = sdks.toTypedArray()

  fun findJdk(name: String): Sdk? = sdks.firstOrNull { it.name == name }

  fun addJdk(jdk: Sdk) {
    sdks += jdk
  }

  fun removeJdk(jdk: Sdk) {
    sdks -= jdk
  }

  /** A new SDK of [sdkType], not yet in the table. */
  fun createSdk(name: String, sdkType: SdkTypeId): Sdk = ProjectJdkImpl(name, sdkType)

  companion object {
    private val instance = ProjectJdkTable()

    @JvmStatic fun getInstance(): ProjectJdkTable = instance
  }
}

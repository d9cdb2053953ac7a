/*
 * Checks lazy sync from start to finish. A dependency build request for Hello is made and recorded
 * in sync storage. Then the Asfp.UnloadGeneratedFiles action is run through a hand-built event,
 * and the test waits until storage is empty again. The project is closed in finally, so a failed
 * assertion does not leave it open.
 */
package com.android.tools.asfp.sync

import com.android.tools.asfp.TestCheckout
import com.android.tools.asfp.soong.build.SoongJobScheduler
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.ProjectManager
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

/** In lazy mode a module's generated files are built on request; "Unload Generated Files" forgets them all again. */
class UnloadGeneratedFilesJobTest {
  @Test
  fun `a built request is recorded and Unload Generated Files clears it`() {
    // Lazy mode is chosen through a JVM-wide system property, which stays set for any later test
    // in the same JVM.
    System.setProperty(SyncMode.PROPERTY, "lazy")
    val project = TestCheckout.openSynced(TestCheckout.create())
    try {
      val service = DependencyBuildService.getInstance(project)
      val storage = SoongSyncManager.getInstance(project).syncStorage
      assertTrue(service.request(listOf("Hello")))
      // A set lastBuilt is not enough on its own; the scheduler must also be idle before the
      // stored requests are read.
      TestCheckout.waitUntil("the request was built") { service.lastBuilt("Hello") != null && !SoongJobScheduler.getInstance(project).isBusy }
      // Requesting Hello also records greeting-lib, so both must be stored; the failure message
      // prints the whole stored list.
      assertTrue(storage.requestedModules.load().containsAll(listOf("Hello", "greeting-lib")), storage.requestedModules.load().toString())

      val action = ActionManager.getInstance().getAction("Asfp.UnloadGeneratedFiles")!!
      // The data context answers only the PROJECT key and returns null for every other key, so the
      // action sees this project and nothing else.
      val event = AnActionEvent.createFromDataContext("MainMenu", action.templatePresentation.clone(), DataContext { if (it == CommonDataKeys.PROJECT.name) project else null })
      // update runs before actionPerformed, and the presentation it leaves must be enabled and
      // visible.
      action.update(event)
      assertTrue(event.presentation.isEnabledAndVisible)
      action.actionPerformed(event)
      TestCheckout.waitUntil("the generated files were unloaded") { storage.requestedModules.load().isEmpty() && !SoongJobScheduler.getInstance(project).isBusy }
      // After unloading, Hello has no build recorded, yet the per-module project state below still
      // holds a result.
      assertEquals(null, service.lastBuilt("Hello"))
      assertNotNull(PerModuleProjectState.getInstance(project).result)
    } finally {
      ProjectManager.getInstance().closeProject(project)
    }
  }
}

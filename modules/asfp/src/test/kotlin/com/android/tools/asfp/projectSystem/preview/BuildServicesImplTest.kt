/*
 * Checks that a preview build's outcome reaches the project system's build manager. The test opens
 * a synced checkout and rewrites a Java source so it cannot compile. It then asks
 * BuildServicesImpl to build every module and waits until the Soong job scheduler is idle. Finally
 * it expects the last build result to be FAILED.
 */
package com.android.tools.asfp.projectSystem.preview

import com.android.tools.asfp.TestCheckout
import com.android.tools.asfp.soong.build.SoongJobScheduler
import com.android.tools.idea.projectsystem.ProjectSystemBuildManager
import com.android.tools.idea.projectsystem.getProjectSystem
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.ProjectManager
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import org.junit.jupiter.api.Test

/** Build & Refresh builds the preview's modules as a Soong job, and the project's build result is the preview build's. */
class BuildServicesImplTest {
  @Test
  fun `a preview build of code that does not compile is reported as failed`() {
    val top = TestCheckout.create()
    val project = TestCheckout.openSynced(top)
    try {
      val buildManager = project.getProjectSystem().getBuildManager()
      top.resolve("packages/apps/Hello/src/com/example/hello/Hello.java")
        .writeText("package com.example.hello;\n\npublic class Hello {\n  int broken = ;\n}\n")
      BuildServicesImpl().buildArtifacts(ModuleManager.getInstance(project).modules.map(::AsfpBuildTargetReference))
      // The status is only meaningful once the Soong job has ended, so the test polls the
      // scheduler's busy flag before reading the result.
      TestCheckout.waitUntil("the preview build ended") { !SoongJobScheduler.getInstance(project).isBusy }
      assertEquals(ProjectSystemBuildManager.BuildStatus.FAILED, buildManager.getLastBuildResult().status)
    } finally {
      ProjectManager.getInstance().closeProject(project)
    }
  }
}

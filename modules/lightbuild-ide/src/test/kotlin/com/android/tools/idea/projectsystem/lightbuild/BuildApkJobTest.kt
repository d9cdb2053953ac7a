/*
 * Builds an APK through BuildApkActionTokenLightbuild, with a Lightbuild distribution installed
 * under the SDK, and polls the Build window until the build ends. It then deletes the manifest and
 * runs the same task directly through LightbuildInvocationService. This shows that the failure
 * reaches both the window and the returned promise. The sync model is exported with IdeApi and set
 * on the project system by hand instead of coming from a sync.
 */
package com.android.tools.idea.projectsystem.lightbuild

import com.android.tools.idea.projectsystem.getProjectSystem
import com.android.tools.idea.sdk.IdeSdks
import com.android.tools.lightbuild.internal.api.DefaultProblemReporter
import com.intellij.build.BuildViewManager
import com.intellij.openapi.project.ProjectManager
import java.io.File
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import lightbuilddaemon.installDistribution
import org.junit.jupiter.api.Test
import org.melrator.android.cli.LumeBuildFailedException
import org.melrator.ide.api.ExportOutputListener
import org.melrator.ide.api.IdeApi
import org.melrator.ide.api.model.schema.SyncInfo

/** Job: Build APK through the command-line wrapper and the daemon, with its lines in the Build window. */
class BuildApkJobTest {
  private val dir = Files.createTempDirectory("lightbuild-apk").toFile()
  private val project = File(dir, "demo")

  /**
   * The callback's value is read right after export returns. This relies on onSyncInfoReady having
   * been called by then; otherwise the non-null assertion throws.
   */
  private fun syncInfo(): SyncInfo {
    var info: SyncInfo? = null
    IdeApi.create().openProject(project.toPath(), DefaultProblemReporter()).export(object : ExportOutputListener {
      override fun onSyncInfoReady(syncInfo: SyncInfo, checksOutput: Boolean) {
        info = syncInfo
      }
    })
    return info!!
  }

  @Test
  fun `builds the app's APK and streams the daemon's lines into the Build window, and reports a failure`() {
    val sdk = File(dir, "sdk")
    // Installed under build/lightbuild/1.0.0 of the SDK, matching the lume version 1.0.0 that the
    // project file names.
    installDistribution(File(sdk, "build/lightbuild/1.0.0"))
    IdeSdks.getInstance().setAndroidSdkPath(sdk)
    File(project, "app/src/main").mkdirs()
    File(project, "project.lightbuild.yaml").writeText("project:\n  name: demo\nlume:\n  version: 1.0.0\nmodules: [app]\n")
    File(project, "app/lightbuild.yaml").writeText("platform: android\ntype: application\nandroid:\n  namespace: com.example.app\n")
    File(project, "app/src/main/AndroidManifest.xml").writeText("<manifest package=\"com.example.app\"/>\n")

    val ideProject = ProjectManager.getInstance().loadAndOpenProject(project.path)!!
    val projectSystem = ideProject.getProjectSystem() as LightbuildProjectSystem
    projectSystem.syncInfo = syncInfo()
    val buildView = ideProject.getService(BuildViewManager::class.java)

    val token = BuildApkActionTokenLightbuild()
    assertTrue(token.isAppModulePresent(ideProject))
    token.buildApk(ideProject)
    val deadline = System.currentTimeMillis() + 60_000
    // Copies the list while holding its monitor, so each check works on a fixed snapshot.
    fun lines() = synchronized(buildView.lines) { buildView.lines.toList() }
    // Polls every 100 ms until a success or ERROR line appears or 60 seconds pass. The asserts
    // below then print the lines seen if they fail.
    while (lines().none { "completed successfully" in it || it.startsWith("ERROR") } && System.currentTimeMillis() < deadline) Thread.sleep(100)
    assertTrue(lines().contains("BUILD SUCCESSFUL"), lines().joinToString("\n"))
    assertTrue(lines().any { it.startsWith("> Merging manifests for app") })
    assertTrue(File(project, "app/build/outputs/main/app.apk").isFile)

    // Without a manifest the merge fails: the daemon's error reaches the Build window and the promise fails.
    File(project, "app/src/main/AndroidManifest.xml").delete()
    buildView.lines.clear()
    // The project's one task, searched across all source set modules; single fails if there are
    // none or several.
    val task = projectSystem.syncInfo!!.modules.flatMap { (it as? org.melrator.ide.api.model.schema.SourceSetModuleInfo)?.taskInfoList.orEmpty() }.single()
    val promise = ideProject.getService(LightbuildInvocationService::class.java).execute(task)
    // blockingGet waits up to 60 seconds and rethrows the build's failure, whose exit code must be
    // 1.
    val error = assertFailsWith<LumeBuildFailedException> { promise.blockingGet(60_000) }
    assertEquals(1, error.exitCode)
    val lines = lines()
    assertTrue(lines.any { it.startsWith("ERROR: No AndroidManifest.xml found") }, lines.joinToString("\n"))
    assertTrue(lines.contains("Build failed"))
    ProjectManager.getInstance().closeProject(ideProject)
    dir.deleteRecursively()
  }
}

package com.android.tools.asfp

import com.android.tools.asfp.config.AsfpProjectTemplate
import com.android.tools.asfp.config.BuildConfig
import com.android.tools.asfp.config.DirectoriesConfig
import com.android.tools.asfp.config.PROJECT_CONFIG_FILENAME
import com.android.tools.asfp.config.deserializeProjectTemplate
import com.android.tools.asfp.config.serializeProjectConfig
import com.android.tools.asfp.toolwindow.SoongSyncContent
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import java.nio.file.Files
import java.nio.file.Path
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/**
 * A project on a copy of the stand-in checkout, as the import wizard writes it (with the build graph's collection on),
 * opened; opening it runs its first sync, which [open] waits for.
 */
object TestAsfpProject {
  fun open(top: Path = TestCheckout.create()): Project {
    val dir = Files.createTempDirectory("project")
    val template = deserializeProjectTemplate(AsfpProjectTemplate.DEFAULT_TEMPLATE.format(TestCheckout.LUNCH))
    val config = template.copy(
      directories = DirectoriesConfig(include = listOf("packages/apps/Hello", "frameworks/libs/greeting")),
      buildConfig = BuildConfig(env = mapOf("SOONG_COLLECT_JAVA_DEPS" to "1", "SOONG_COLLECT_CC_DEPS" to "1")),
    )
    serializeProjectConfig(config.toConfig(top.toString()), dir.resolve(PROJECT_CONFIG_FILENAME).toFile())
    val project = ProjectManager.getInstance().loadAndOpenProject(dir.toString())!!
    val console = SoongSyncContent.getInstance(project).rootConsole.console as ConsoleViewImpl
    runBlocking { withTimeout(2.minutes) { while ("Sync successful!" !in console.text && "Sync failed!" !in console.text) delay(50) } }
    return project
  }
}

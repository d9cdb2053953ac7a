package com.android.tools.asfp.run.app

import com.android.ddmlib.AndroidDebugBridge
import com.android.tools.asfp.TestCheckout
import com.android.tools.asfp.run.configs.ModuleKind
import com.android.tools.asfp.run.configs.SoongTestRunConfigurationType
import com.android.tools.idea.execution.common.AndroidConfigurationExecutorRunProfileState
import com.intellij.execution.ExecutionException
import com.intellij.execution.executors.DefaultRunExecutor
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.project.ProjectManager
import device.Device
import kotlin.io.path.createDirectories
import kotlin.io.path.createTempDirectory
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** A Soong configuration of an android_app module deploys the built app with adevice and starts its launcher activity. */
class SoongAppRunJobTest {
  @Test
  fun `an app module is deployed with adevice and started, and one whose manifest names no package is refused`() {
    val top = TestCheckout.create()
    top.resolve("packages/apps/Hello/AndroidManifest.xml").writeText(
      """<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="com.example.hello">
        |  <application><activity android:name=".HelloActivity"><intent-filter>
        |    <action android:name="android.intent.action.MAIN" /><category android:name="android.intent.category.LAUNCHER" />
        |  </intent-filter></activity></application>
        |</manifest>""".trimMargin())
    top.resolve("packages/apps/Nameless").createDirectories().apply {
      resolve("Android.bp").writeText("android_app {\n    name: \"Nameless\",\n    manifest: \"AndroidManifest.xml\",\n}\n")
      resolve("AndroidManifest.xml").writeText("<manifest><application /></manifest>\n")
    }
    val deviceRoot = createTempDirectory("device")
    deviceRoot.resolve("system").createDirectories().resolve("build.prop").writeText("ro.build.version.sdk=34\nsys.boot_completed=1\n")
    Device(deviceRoot).use { device ->
      System.setProperty("adb.ports", "${device.port}-${device.port}")
      val project = TestCheckout.openSynced(top)
      try {
        assertEquals(0, TestCheckout.m(top, "Hello", "Nameless").first)
        val deadline = System.currentTimeMillis() + 30_000
        while (AndroidDebugBridge.getBridge()!!.devices.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(100)
        val executor = DefaultRunExecutor.getRunExecutorInstance()
        fun run(module: String) = SoongTestRunConfigurationType().createTemplateConfiguration(project).let { configuration ->
          configuration.moduleName = module
          assertIs<ModuleKind.AndroidApp>(configuration.kind())
          val state = configuration.getState(executor, ExecutionEnvironment(executor, SoongAppProgramRunner(), configuration, project))
          (state as AndroidConfigurationExecutorRunProfileState).executor.run(EmptyProgressIndicator())
        }

        val text = (run("Hello").executionConsole as ConsoleViewImpl).text
        assertTrue("adevice update -s " in text && "am start -n com.example.hello/.HelloActivity" in text, text)
        assertTrue(deviceRoot.resolve("data/system/packages.list").readText().startsWith("com.example.hello "))
        assertEquals(listOf("com.example.hello"), deviceRoot.resolve("proc").listDirectoryEntries().map { it.resolve("cmdline").readText().trim() })
        val refused = assertThrows<ExecutionException> { run("Nameless") }
        assertTrue("Cannot find the package of 'Nameless'" in refused.message!!, refused.message)
      } finally {
        ProjectManager.getInstance().closeProject(project)
      }
    }
  }
}

/*
 * Runs one long test against a Device root and an AdbServer on this machine. It writes Hello's
 * manifest and a Nameless app without a package, then compiles and starts a looping C program. It
 * builds a device root whose lldb-server entries point at the host's. After building both modules
 * it runs Hello and checks the install, the process and the launch command, and it checks that
 * Nameless is refused. It then rewrites the device's process list to the real program's pid and
 * debugs with the native debugger, checking through /proc that the program is being traced.
 */
package com.android.tools.asfp.run.app

import com.android.altlang.dap.androiddebugger.DapDebuggerKind
import com.android.altlang.dap.core.session.DapDebugProcess
import com.android.ddmlib.AndroidDebugBridge
import com.android.tools.asfp.TestCheckout
import com.android.tools.asfp.run.configs.ModuleKind
import com.android.tools.asfp.run.configs.SoongTestRunConfigurationType
import com.android.tools.idea.execution.common.AndroidConfigurationExecutorRunProfileState
import com.intellij.execution.ExecutionException
import com.intellij.execution.Executor
import com.intellij.execution.executors.DefaultDebugExecutor
import com.intellij.execution.executors.DefaultRunExecutor
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.project.ProjectManager
import com.intellij.xdebugger.XDebuggerManager
import device.AdbServer
import device.Device
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.createTempDirectory
import kotlin.io.path.deleteRecursively
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/**
 * A Soong configuration of an android_app module deploys the built app with adevice and starts its launcher activity,
 * or, debugged with Native Only, starts it waiting for the debugger and attaches LLDB to its process (the device is
 * this machine, so the app's process is a program running here).
 */
class SoongAppRunJobTest {
  @OptIn(kotlin.io.path.ExperimentalPathApi::class)
  @Test
  fun `an app module is deployed and started, then debugged with LLDB attached, and one whose manifest names no package is refused`() = runBlocking {
    val top = TestCheckout.create()
    top.resolve("packages/apps/Hello/AndroidManifest.xml").writeText(
      """<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="com.example.hello">
        |  <application android:debuggable="true"><activity android:name=".HelloActivity"><intent-filter>
        |    <action android:name="android.intent.action.MAIN" /><category android:name="android.intent.category.LAUNCHER" />
        |  </intent-filter></activity></application>
        |</manifest>""".trimMargin())
    top.resolve("packages/apps/Nameless").createDirectories().apply {
      resolve("Android.bp").writeText("android_app {\n    name: \"Nameless\",\n    manifest: \"AndroidManifest.xml\",\n}\n")
      // This manifest has no package attribute, the case start refuses below.
      resolve("AndroidManifest.xml").writeText("<manifest><application /></manifest>\n")
    }
    val work = createTempDirectory("app")
    // The program sleeps in an endless loop, so it stays alive for the debugger to attach.
    val source = work.resolve("hello.c").apply { writeText("#include <unistd.h>\nint main(void) { for (;;) usleep(50000); }\n") }
    // Compiled with gcc -g so LLDB has debug info; gcc must be on PATH.
    assertEquals(0, ProcessBuilder("gcc", "-g", "-o", work.resolve("hello").toString(), source.toString()).inheritIO().start().waitFor())
    val app = ProcessBuilder(work.resolve("hello").toString()).start()
    val root = work.resolve("device")
    // The ABI follows the host: aarch64 gives arm64-v8a, anything else x86_64. The same choice
    // names the lldb-server directory below.
    val abi = if (System.getProperty("os.arch") == "aarch64") "arm64-v8a" else "x86_64"
    root.resolve("system").createDirectories().resolve("build.prop")
      .writeText("ro.product.cpu.abilist=$abi\nro.build.version.sdk=34\nro.build.type=eng\nservice.adb.root=1\nsys.boot_completed=1\n")
    // The NDK's lldb-server is the host's; a Debian build also needs its versioned twin beside it on the device.
    val names = listOf("lldb-server") + (25 downTo 10).map { "lldb-server-$it" }
    // Each PATH directory is tried in order, and within it lldb-server, then lldb-server-25 down
    // to lldb-server-10. The first executable found wins; first() throws if none exists.
    val hostServer = System.getenv("PATH").split(File.pathSeparator).flatMap { d -> names.map { File(d, it) } }.first { it.canExecute() }
    val serverDir = work.resolve("lldb-server")
    // serverDir/<arch>/lldb-server links to the host binary; lldb.server.dir is set to serverDir
    // below.
    Files.createSymbolicLink(serverDir.resolve(if (abi == "arm64-v8a") "arm64" else "x86_64").createDirectories().resolve("lldb-server"), hostServer.toPath())
    // The link's real directory is searched for files named lldb-server-X.Y.Z, and each is copied
    // into the device's data/local/tmp.
    Files.list(hostServer.toPath().toRealPath().parent).use { files -> files.filter { Regex("lldb-server-\\d+\\.\\d+\\.\\d+").matches(it.fileName.toString()) }.toList() }
      .forEach { Files.copy(it, root.resolve("data/local/tmp").createDirectories().resolve(it.fileName)) }
    try {
      Device(root).use { device ->
        AdbServer().use { adb ->
          System.setProperty("adb.ports", "${device.port}-${device.port}")
          System.setProperty("adb.server.port", "${adb.port}")
          System.setProperty("lldb.server.dir", serverDir.toString())
          val project = TestCheckout.openSynced(top)
          try {
            // Nameless is built too, so its later refusal comes from its manifest and not from a
            // failed build. The first element of the result is the build's exit code.
            assertEquals(0, TestCheckout.m(top, "Hello", "Nameless").first)
            withTimeout(30_000) { while (AndroidDebugBridge.getBridge()!!.devices.isEmpty()) delay(100) }
            // Creates a Soong configuration for the module and, for debugging, sets the debugger
            // type. It requires the module to be an Android app, then calls the executor's debug
            // or run directly with an empty progress indicator. The descriptor it returns is what
            // the caller reads.
            fun start(module: String, executor: Executor, debuggerKind: DapDebuggerKind? = null) =
              SoongTestRunConfigurationType().createTemplateConfiguration(project).let { configuration ->
                configuration.moduleName = module
                debuggerKind?.let { configuration.androidDebuggerContext.debuggerType = it.id }
                assertIs<ModuleKind.AndroidApp>(configuration.kind())
                val state = configuration.getState(executor, ExecutionEnvironment(executor, SoongAppProgramRunner(), configuration, project))
                val androidState = state as AndroidConfigurationExecutorRunProfileState
                if (executor is DefaultDebugExecutor) androidState.executor.debug(EmptyProgressIndicator()) else androidState.executor.run(EmptyProgressIndicator())
              }
            // Lists the device's proc directory as pairs of pid directory name and trimmed
            // cmdline.
            fun processes() = root.resolve("proc").listDirectoryEntries().map { it.fileName.toString() to it.resolve("cmdline").readText().trim() }

            val text = (start("Hello", DefaultRunExecutor.getRunExecutorInstance())!!.executionConsole as ConsoleViewImpl).text
            assertTrue("adevice update -s " in text && "am start -n com.example.hello/.HelloActivity" in text, text)
            // The installed package's line must come first in the device's packages.list.
            assertTrue(root.resolve("data/system/packages.list").readText().startsWith("com.example.hello "))
            // Starting Hello leaves exactly one process on the device, named by its package.
            assertEquals(listOf("com.example.hello"), processes().map { it.second })
            val refused = assertThrows<ExecutionException> { start("Nameless", DefaultRunExecutor.getRunExecutorInstance()) }
            // A manifest without a package makes start throw an ExecutionException naming the
            // module.
            assertTrue("Cannot find the package of 'Nameless'" in refused.message!!, refused.message)

            // The app's process is now the program running here.
            root.resolve("proc").deleteRecursively()
            // The only process entry now carries the host program's real pid under the app's
            // package name, so the debug path attaches LLDB to a process that exists here.
            root.resolve("proc/${app.pid()}").createDirectories().resolve("cmdline").writeText("com.example.hello")
            start("Hello", DefaultDebugExecutor.getDebugExecutorInstance(), DapDebuggerKind.NATIVE)
            val session = XDebuggerManager.getInstance(project).debugSessions.single()
            // Waits up to 30 seconds for the debug session to report itself live.
            withTimeout(30_000) { (session.debugProcess as DapDebugProcess).sessionLive.await() }
            // A nonzero TracerPid in the program's real /proc status shows that a tracer, here
            // LLDB, is attached.
            assertTrue(Files.readAllLines(Path.of("/proc/${app.pid()}/status")).any { it.startsWith("TracerPid:") && !it.endsWith("\t0") })
            session.stop()
          } finally {
            ProjectManager.getInstance().closeProject(project)
          }
        }
      }
    } finally {
      app.destroy()
      // Also ends any process whose command lies under the work directory, such as lldb-server
      // copies started from the device root.
      ProcessHandle.allProcesses().filter { it.info().command().orElse("").startsWith(work.toString()) }.forEach { it.destroy() }
    }
  }
}

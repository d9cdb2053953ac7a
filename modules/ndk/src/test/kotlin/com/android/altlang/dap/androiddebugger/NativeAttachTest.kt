/*
 * Runs a native attach end to end on the host. A C program is compiled and started, a directory
 * tree under the temp dir gets the files a device would show for it, and Device and AdbServer
 * serve that tree through adb. The test waits for ddmlib to list the process, starts a session
 * from the Native Only debugger's starter, sets a line breakpoint once the session is live, and
 * reads a local of the top frame. It then waits for the processes started from the device tree to
 * exit; the outer finally ends the app and anything still running from the temp dir.
 */
package com.android.altlang.dap.androiddebugger

import com.android.altlang.dap.core.session.DapDebugProcess
import com.android.altlang.dap.core.session.DapStackFrame
import com.android.ddmlib.AndroidDebugBridge
import com.android.tools.idea.run.AndroidRunConfiguration
import com.android.tools.idea.run.AndroidRunConfigurationType
import com.intellij.openapi.project.ProjectManager
import com.intellij.xdebugger.XDebugSessionImpl
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.XExpression
import com.intellij.xdebugger.breakpoints.XBreakpointHandler
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import com.intellij.xdebugger.frame.XCompositeNode
import com.intellij.xdebugger.frame.XValueChildrenList
import com.intellij.xdebugger.frame.XValueNode
import com.intellij.xdebugger.frame.XValuePlace
import device.AdbServer
import device.Device
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.Icon
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/**
 * Debugs an app process of the device stand-in with the native kind chosen in a run configuration: LLDB's server is
 * pushed and started on the device, the host's LLDB DAP adapter attaches through it (adb forwarding the server's
 * socket), and the process stops at a breakpoint, showing a local variable.
 */
class NativeAttachTest {
  @TempDir lateinit var dir: Path

  @Test
  fun `the Native Only kind attaches LLDB to a device process and stops at a breakpoint`() = runBlocking {
    val source = dir.resolve("native-lib.c")
    source.writeText("#include <unistd.h>\nint main(void) {\n  int frames = 0;\n  for (;;) {\n    frames++;\n    usleep(50000);\n  }\n}\n")
    val program = dir.resolve("native-lib").toString()
    // -g gives LLDB line and variable information and -O0 keeps frames a real variable. A nonzero
    // exit from gcc fails the test here.
    assertEquals(0, ProcessBuilder("gcc", "-g", "-O0", "-o", program, source.toString()).inheritIO().start().waitFor())
    val app = ProcessBuilder(program).start()
    try {
      // The device: the app's process (this machine's process, so that LLDB can attach to it), a debuggable package, root.
      val root = dir.resolve("device")
      // The ABI list written to build.prop follows the host's architecture, because the process
      // runs on this machine.
      val abi = if (System.getProperty("os.arch") == "aarch64") "arm64-v8a" else "x86_64"
      // The directory is named by the real pid. cmdline and status name the package, and the Uid
      // 10123 matches the packages.list entry below.
      root.resolve("proc/${app.pid()}").createDirectories().apply {
        resolve("cmdline").writeText("com.example.native")
        resolve("status").writeText("Name:\tcom.example.native\nPPid:\t1\nUid:\t10123\n")
      }
      root.resolve("data/system").createDirectories().resolve("packages.list").writeText("com.example.native 10123 1 /data/user/0/com.example.native\n")
      root.resolve("system").createDirectories().resolve("build.prop")
        .writeText("ro.product.cpu.abilist=$abi\nro.build.version.sdk=34\nro.debuggable=1\nservice.adb.root=1\n")
      // The NDK's lldb-server for the device's architecture: here the host's, as the device is this machine.
      val serverDir = dir.resolve("lldb-server")
      // The server directory is keyed by arch name, arm64 or x86_64, derived from the ABI.
      val arch = if (abi == "arm64-v8a") "arm64" else "x86_64"
      // The unversioned lldb-server comes first, then the versioned names from 25 down to 10.
      val names = listOf("lldb-server") + (25 downTo 10).map { "lldb-server-$it" }
      // Searches PATH directories in order, trying every name in each. If no executable exists,
      // first throws and the test fails before any device starts.
      val hostServer = System.getenv("PATH").split(File.pathSeparator).flatMap { d -> names.map { File(d, it) } }.first { it.canExecute() }
      Files.createSymbolicLink(serverDir.resolve(arch).createDirectories().resolve("lldb-server"), hostServer.toPath())
      // A Debian build of lldb-server starts its debug server by its versioned name, beside itself on the device.
      val hostDir = hostServer.toPath().toRealPath().parent
      // Copies only names with a three-part version, such as lldb-server-14.0.6, found in the
      // directory the resolved symlink points into.
      Files.list(hostDir).use { files -> files.filter { Regex("lldb-server-\\d+\\.\\d+\\.\\d+").matches(it.fileName.toString()) }.toList() }
        .forEach { Files.copy(it, root.resolve("data/local/tmp").createDirectories().resolve(it.fileName)) }

      Device(root).use { device ->
        AdbServer().use { adb ->
          System.setProperty("adb.ports", "${device.port}-${device.port}")
          System.setProperty("adb.server.port", "${adb.port}")
          System.setProperty("lldb.server.dir", serverDir.toString())
          val project = ProjectManager.getInstance().loadAndOpenProject(dir.resolve("app").createDirectories().toString())!!
          // Polls the bridge every 200 ms for a client whose pid is the app's. withTimeout turns
          // 30 seconds without one into a failure.
          val client = withTimeout(30_000) {
            var found: com.android.ddmlib.Client? = null
            while (found == null) {
              // ProcessHandle gives the pid as a Long, hence toInt to compare it with ddmlib's
              // pid.
              found = AndroidDebugBridge.getBridge()!!.devices.flatMap { it.clients.toList() }.firstOrNull { it.clientData.pid == app.pid().toInt() }
              if (found == null) delay(200)
            }
            found
          }

          // The run configuration's Debugger tab chose Native Only.
          val configuration = AndroidRunConfigurationType.getInstance().getFactory().createTemplateConfiguration(project) as AndroidRunConfiguration
          // The kind is chosen by its id, as the Debugger tab stores it. The context then yields
          // the native debugger and its default state.
          configuration.androidDebuggerContext.debuggerType = DapDebuggerKind.NATIVE.id
          val debugger = configuration.androidDebuggerContext.androidDebugger as DapNativeDebugger
          val state = configuration.androidDebuggerContext.androidDebuggerState as DapNativeDebuggerState
          // Attaches to the client that is already running instead of launching it.
          val starter = debugger.getDebugProcessStarterForExistingProcess(project, client, null, state)
          val session = XDebuggerManager.getInstance(project).newSessionBuilder(starter).sessionName("native").startSession().session
            as XDebugSessionImpl
          try {
            val process = session.debugProcess as DapDebugProcess
            // Breakpoints are registered only after the session is live.
            withTimeout(30_000) { process.sessionLive.await() }
            // Line 5 (0-based 4) is `frames++;`.
            @Suppress("UNCHECKED_CAST")
            (process.getBreakpointHandlers().single() as XBreakpointHandler<XLineBreakpoint<*>>).registerBreakpoint(LineBreakpoint(source.toUri().toString(), 4))
            // The session's suspend context is polled until the breakpoint stops the process.
            withTimeout(30_000) { while (session.suspendContext == null) delay(100) }
            val frame = session.suspendContext!!.activeExecutionStack!!.topFrame as DapStackFrame
            assertEquals(5, frame.frame.line)
            val locals = CompletableDeferred<XValueChildrenList>()
            // computeChildren answers through the node. The deferred turns either callback into a
            // value or into an exception thrown by await.
            frame.computeChildren(object : XCompositeNode {
              override fun addChildren(children: XValueChildrenList, last: Boolean) {
                locals.complete(children)
              }

              override fun setErrorMessage(errorMessage: String) {
                locals.completeExceptionally(IllegalStateException(errorMessage))
              }
            })
            val children = withTimeout(30_000) { locals.await() }
            var frames = ""
            // single fails unless exactly one local is named frames.
            children.getValue((0 until children.size()).single { children.getName(it) == "frames" }).computePresentation(object : XValueNode {
              override fun setPresentation(icon: Icon?, type: String?, value: String, hasChildren: Boolean) {
                frames = value
              }
            }, XValuePlace.TREE)
            // The value must parse as an integer. Its size depends on how often the loop ran
            // before the stop.
            assertTrue(frames.toInt() >= 0)
          } finally {
            // The session is stopped before the project closes, in both the success and the
            // failure path.
            session.stop()
            ProjectManager.getInstance().closeProject(project)
          }
          // Ending the session ends the device's lldb-server (and its debug server).
          fun deviceServers() = ProcessHandle.allProcesses().filter { it.info().command().orElse("").startsWith(root.toString()) }.count()
          // Waits up to 10 seconds until no process runs a command from under the device tree,
          // that is, until stopping the session has ended the servers started there.
          withTimeout(10_000) { while (deviceServers() > 0) delay(100) }
        }
      }
    } finally {
      app.destroy()
      // The device's lldb-server runs on this machine (the stand-in's kill ends only the device's listed processes).
      ProcessHandle.allProcesses().filter { it.info().command().orElse("").startsWith(dir.toString()) }.forEach { it.destroy() }
    }
  }

  /**
   * An enabled breakpoint at a 0-based line. Its condition is null, so no condition is sent.
   */
  private class LineBreakpoint(override val fileUrl: String, override val line: Int) : XLineBreakpoint<Any> {
    override val isEnabled = true
    override val conditionExpression: XExpression? = null
  }
}

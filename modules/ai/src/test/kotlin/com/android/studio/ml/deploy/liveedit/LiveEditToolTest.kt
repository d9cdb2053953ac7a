/*
 * Runs the deploy and live_edit tools on a temporary project with an application module and a
 * library module. The tools work against a local model server, an AIDA server in front of it, and
 * a Device opened on a directory at a reserved adb port. Both tools are called first with no
 * device, expecting error texts, and then inside the device's use block, expecting a successful
 * install and an applied edit. System properties set at the start redirect the config directory,
 * enable the deploy tools and point adb and the AIDA endpoint at local ports, all before the
 * project opens and the tools are fetched.
 */
package com.android.studio.ml.deploy.liveedit

import aidaserver.AidaServer
import com.android.studio.ml.aida.AidaEndpoint
import com.android.studio.ml.deploy.DeployTool
import com.google.aiplugin.agents.NoArgs
import com.google.aiplugin.agents.ToolsProvider
import com.google.aiplugin.agents.tools.ToolContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ComponentManagerEx
import com.intellij.openapi.project.ProjectManager
import device.Device
import java.net.ServerSocket
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import modelserver.ModelServer
import org.junit.jupiter.api.Test

class LiveEditToolTest {
  @Test
  fun `deploy installs the app on the device and live_edit has the model rewrite its file there, or both say that no device runs`() = runBlocking {
    System.setProperty("idea.config.path", Files.createTempDirectory("config").toString())
    System.setProperty("studio.flags.studiobot.deploy.tools.by.default", "true")
    // Binding to port 0 gets a free port from the OS. The socket is closed at once so the Device
    // can bind that port later.
    val port = ServerSocket(0).use { it.localPort }
    // The range begins and ends at the same port, so adb looks only at the port where the Device
    // will listen.
    System.setProperty("adb.ports", "$port-$port")
    val dir = Files.createTempDirectory("app")
    Files.writeString(dir.resolve("Main.kt"), "fun main() = println(\"hi\")\n")
    Files.writeString(dir.resolve("settings.gradle.kts"), "include(\":app\", \":lib\")\n")
    // A library module has no install task, so deploy installs the app alone.
    Files.createDirectories(dir.resolve("lib"))
    Files.writeString(dir.resolve("lib/build.gradle.kts"), "plugins { id(\"com.android.library\") }\n")
    Files.createDirectories(dir.resolve("app/src/main"))
    // The namespace gives the package name com.example.app, which later appears in the device's
    // packages.list.
    Files.writeString(dir.resolve("app/build.gradle.kts"), "plugins { id(\"com.android.application\") }\nandroid { namespace = \"com.example.app\" }\n")
    Files.writeString(dir.resolve("app/src/main/AndroidManifest.xml"), "<manifest>\n  <application android:label=\"App\"/>\n</manifest>\n")
    // Port 0 lets each server pick a free port, and use closes both servers when the block ends.
    // The AIDA server is given the model server's base URL.
    ModelServer(port = 0, chunkDelayMillis = 0).use { modelServer ->
      AidaServer(port = 0, modelBaseUrl = modelServer.openAiBaseUrl).use { aidaServer ->
        System.setProperty(AidaEndpoint.ADDRESS_PROPERTY, "localhost:${aidaServer.port}")
        (ApplicationManager.getApplication() as ComponentManagerEx).replaceRegularServiceInstance(AidaEndpoint::class.java, AidaEndpoint())
        val project = ProjectManager.getInstance().loadAndOpenProject(dir.toString())!!
        val tool = ToolsProvider.getTools(project).single { it.name == "live_edit" } as LiveEditTool
        // Each call creates a new handler for the same arguments, so the helper can be called once
        // without a device and once with one.
        suspend fun edit() = tool.createHandler(ToolContext(project), LiveEditArgs("Main.kt", "say hello louder")).handle()
        val deployTool = ToolsProvider.getTools(project).single { it.name == "deploy" } as DeployTool
        suspend fun deploy() = deployTool.createHandler(ToolContext(project), NoArgs).handle()

        // With no device on the adb port, deploy's error names the APK it could not install and
        // ends with the failed build.
        assertEquals("No connected devices to install app-debug.apk on.\n\nBuild finished with errors.", deploy().error)
        assertEquals("Live Edit needs an app running on a device, and no device is connected", edit().error)
        Files.createDirectories(dir.resolve("device/system"))
        // The edit's result names the device by these two values, as "Acme Phone 1".
        Files.writeString(dir.resolve("device/system/build.prop"), "ro.product.manufacturer=Acme\nro.product.model=Phone 1\n")
        // Only inside this block is a device listening, so the deploy and edit calls here are the
        // ones expected to succeed.
        Device(dir.resolve("device"), port).use {
          assertEquals("Build finished successfully.", deploy().text())
          // After the install, the device directory's packages.list holds a single entry for the
          // app's package.
          assertEquals("com.example.app 10000 1 /data/user/0/com.example.app", Files.readString(dir.resolve("device/data/system/packages.list")).trim())
          assertEquals("Applied the change to Main.kt with Live Edit on Acme Phone 1", edit().text())
        }
        // The model stand-in answers the request in capitals: its code block is the file it was given.
        assertEquals("FUN MAIN() = PRINTLN(\"HI\")\n", Files.readString(dir.resolve("Main.kt")))
      }
    }
  }
}

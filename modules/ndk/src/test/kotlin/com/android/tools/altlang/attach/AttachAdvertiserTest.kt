package com.android.tools.altlang.attach

import com.intellij.notification.Notification
import com.intellij.notification.NotificationsManager
import com.intellij.openapi.project.ProjectManager
import device.Device
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** Opening a project starts the advertiser in the background; once a device is ready it offers the Attach tab. */
class AttachAdvertiserTest {
  @TempDir lateinit var root: Path

  @Test
  fun `advertises the Attach tab once a device is ready`() {
    root.resolve("device/system").createDirectories().resolve("build.prop").writeText("sys.boot_completed=1\nro.product.model=Stand-in\n")
    Device(root.resolve("device")).use { device ->
      System.setProperty("adb.ports", "${device.port}-${device.port}")
      val opened = System.currentTimeMillis()
      val project = ProjectManager.getInstance().loadAndOpenProject(root.resolve("project").createDirectories().toString())!!
      // The advertiser waits 10 s after the opening, then 5 s after a device is ready: the opening does not wait for it.
      assertTrue(System.currentTimeMillis() - opened < 10_000)
      fun advertisements() = NotificationsManager.getNotificationsManager().getNotificationsOfType(Notification::class.java, project)
        .filter { it.title.startsWith("Attach Debugger to Android process") }
      val deadline = System.currentTimeMillis() + 40_000
      while (advertisements().isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(200)
      val advertisement = advertisements().single()
      assertTrue(System.currentTimeMillis() - opened >= 15_000)
      assertEquals(listOf("Try it now", "Do not show again"), advertisement.actions.map { it.templateText })
      ProjectManager.getInstance().closeProject(project)
    }
  }
}

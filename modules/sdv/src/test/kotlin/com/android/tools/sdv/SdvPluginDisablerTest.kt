/*
 * Checks that SdvPluginDisabler, loaded as an app lifecycle listener, disables the SDV plug-in
 * when the first frame is created. Once the user re-enables it, later frame events must leave it
 * on.
 */
package com.android.tools.sdv

import com.intellij.ide.AppLifecycleListener
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.ide.plugins.PluginSet
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.extensions.PluginId
import kotlin.io.path.createTempDirectory
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class SdvPluginDisablerTest {
  private val sdv = PluginId.getId("com.android.tools.sdv")

  /**
   * Loads the plug-in set from the test's class loader and looks for the disabler's class among
   * the app listeners, which tells whether the plug-in would load.
   */
  private fun sdvLoaded() = PluginSet.load(javaClass.classLoader).appListeners.any { it.className == SdvPluginDisabler::class.java.name }

  @Test
  fun `the first frame turns the plug-in off from the next start on, and only the first`() {
    val config = createTempDirectory("sdv-config")
    // Pointing the IDE config path at a fresh temp folder means no disabled-plugins state carries
    // over from earlier runs.
    System.setProperty("idea.config.path", config.toString())
    val frameCreated = { ApplicationManager.getApplication().messageBus.syncPublisher(AppLifecycleListener.TOPIC).appFrameCreated(mutableListOf()) }
    assertTrue(sdvLoaded())

    frameCreated()
    assertTrue(PluginManagerCore.isDisabled(sdv))
    assertFalse(sdvLoaded())

    // The user turns it on again; later starts leave it on.
    config.resolve("disabled_plugins.txt").writeText("")
    frameCreated()
    assertFalse(PluginManagerCore.isDisabled(sdv))
    assertTrue(sdvLoaded())
  }
}

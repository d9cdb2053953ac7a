/*
 * Starts gcert polling through the shared GcertManager once the IDE's application frame is
 * created.
 */
package com.android.tools.asfp.gcert

import com.android.tools.asfp.application.GcertManager
import com.intellij.ide.AppLifecycleListener

class GcertPollerInitializer : AppLifecycleListener {
  override fun appFrameCreated(commandLineArgs: MutableList<String>) {
    GcertManager.getInstance().pollGcert()
  }
}

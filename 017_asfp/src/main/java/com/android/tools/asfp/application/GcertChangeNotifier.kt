package com.android.tools.asfp.application

import com.intellij.util.messages.Topic

/** Told by [GcertManager] when the internal certificate is refreshed or has expired. */
interface GcertChangeNotifier {
  fun onGcertRefreshed()

  fun onGcertExpired()

  companion object {
    @JvmField
    val TOPIC: Topic<GcertChangeNotifier> = Topic.create("Gcert changes", GcertChangeNotifier::class.java)
  }
}

// Stand-in for the internal tools plug-in's com.google.idea.asfg.ext.plugin.IntelliJExtManager: its connection to the
// internal tools' service, here the plain in-process IntelliJExtService.
package com.google.idea.asfg.ext.plugin

class IntelliJExtManager private constructor() {
  val service: IntelliJExtService = IntelliJExtService()

  companion object {
    @JvmStatic val instance: IntelliJExtManager = IntelliJExtManager()
  }
}

// Stand-in for the internal IntelliJ Ext plug-in's com.google.idea.asfg.ext.plugin.IntelliJExtManager: the IDE's
// connection to the ext service, here the stand-in IntelliJExtService.
package com.google.idea.asfg.ext.plugin

import com.google.idea.asfg.ext.core.IntelliJExtService

class IntelliJExtManager private constructor() {
  val service: IntelliJExtService = IntelliJExtService()

  companion object {
    private val INSTANCE by lazy { IntelliJExtManager() }

    @JvmStatic fun getInstance(): IntelliJExtManager = INSTANCE
  }
}

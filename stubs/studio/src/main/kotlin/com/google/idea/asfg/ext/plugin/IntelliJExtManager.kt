// Stand-in for the internal IntelliJ Ext plug-in's com.google.idea.asfg.ext.plugin.IntelliJExtManager: the IDE's
// connection to the ext service, here the stand-in IntelliJExtService (016 asks for `instance`, 017 for `getInstance()`).
package com.google.idea.asfg.ext.plugin

import com.google.idea.asfg.ext.core.IntelliJExtService

class IntelliJExtManager private constructor() {
  val service: IntelliJExtService = IntelliJExtService()

  companion object {
    @get:JvmName("instance") val instance: IntelliJExtManager by lazy { IntelliJExtManager() }

    @JvmStatic fun getInstance(): IntelliJExtManager = instance
  }
}

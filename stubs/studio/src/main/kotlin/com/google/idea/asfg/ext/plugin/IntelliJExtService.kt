// Stand-in for the internal tools plug-in's com.google.idea.asfg.ext.plugin.IntelliJExtService: the internal services
// it reaches (here only the Cog workspace service).
package com.google.idea.asfg.ext.plugin

import com.google.idea.blaze.ext.CogService

class IntelliJExtService {
  val cogService: CogService = CogService()
}

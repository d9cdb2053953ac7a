// Stand-in for the internal IntelliJ Ext service (com.google.idea.asfg.ext.core.IntelliJExtService): its services as the
// IDE calls them; the chat bot's is the stand-in ChatBotModelService, the Cog workspace service the stand-in CogService.
package com.google.idea.asfg.ext.core

import com.google.idea.blaze.ext.CogService

class IntelliJExtService {
  val chatBotModelService: ChatBotModelService = ChatBotModelService()
  val cogService: CogService = CogService()
}

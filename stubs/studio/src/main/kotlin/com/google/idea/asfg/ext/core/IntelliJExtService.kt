// Stand-in for the internal IntelliJ Ext service (com.google.idea.asfg.ext.core.IntelliJExtService): its services as the
// IDE calls them; the chat bot's is the stand-in ChatBotModelService.
package com.google.idea.asfg.ext.core

class IntelliJExtService {
  val chatBotModelService: ChatBotModelService = ChatBotModelService()
}

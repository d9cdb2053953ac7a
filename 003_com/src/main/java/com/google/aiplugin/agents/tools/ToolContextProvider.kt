package com.google.aiplugin.agents.tools

import com.intellij.openapi.extensions.ExtensionPointName

/** Adds to the context that tools are created with. */
interface ToolContextProvider {
  fun addContext(context: ToolContext): ToolContext

  companion object {
    val EP_NAME: ExtensionPointName<ToolContextProvider> = ExtensionPointName.create("com.google.aiplugin.toolContextProvider")
  }
}

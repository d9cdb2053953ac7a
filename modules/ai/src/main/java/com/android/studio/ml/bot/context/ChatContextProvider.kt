package com.android.studio.ml.bot.context

import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

/**
 * A source of context the chat sends with a query (the current file, AGENTS.md files, ...), shown as a row of the
 * context drawer. Providers are the `com.android.sml.chatContextProvider` extensions.
 */
interface ChatContextProvider {
  /** The drawer row of this provider; null hides the provider from the drawer. */
  suspend fun getContextDrawerDisplayInfo(project: Project): ContextDrawerDisplayInfo? = null

  /** The attachments this provider adds to a query now. */
  suspend fun getContext(project: Project): Collection<Attachment>

  companion object {
    val EP_NAME: ExtensionPointName<ChatContextProvider> =
      ExtensionPointName.create("com.android.sml.chatContextProvider")

    val providers: List<ChatContextProvider>
      get() = EP_NAME.extensionList
  }
}

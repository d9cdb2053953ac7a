/*
 * Turns the Studio Bot link text in Logcat console lines into a clickable hyperlink, and turns a
 * click on it into a Studio Bot question about that log message. applyFilter only finds the text
 * and attaches a StudioBotHyperlinkInfo that holds the same editor. On click, navigate reads the
 * Logcat message stored on a range marker under the caret and builds a query from it. It then
 * either sends the query or only stages it, depending on whether the project allows context
 * sharing. Finally it hides the Logcat tool window.
 */
package com.android.studio.ml.logcat

import com.android.studio.ml.ChatBotEvent
import com.android.studio.ml.StudioGeminiBundle
import com.android.tools.idea.logcat.messages.LOGCAT_MESSAGE_KEY
import com.android.tools.idea.studiobot.StudioBot
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.intellij.execution.filters.Filter
import com.intellij.execution.filters.HyperlinkInfo
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ex.ToolWindowManagerEx

/**
 * Filter that detects the Studio Bot link text in log lines and adds an hyperlink which the user
 * can click on.
 *
 * When the user clicks on the link, the Studio Bot window is brought up with a question about the
 * Logcat message.
 */
class StudioBotFilter(private val editor: EditorEx) : Filter {

  /**
   * Returns null, meaning nothing to highlight, when Studio Bot is unavailable or the line lacks
   * the link text; only the first occurrence on a line is linked.
   */
  override fun applyFilter(line: String, entireLength: Int): Filter.Result? {
    // Return early if Studio Bot is not available
    if (!StudioBot.getInstance().isAvailable()) return null

    // Locate the Studio Bot link text in the line
    val offset = entireLength - line.length
    // entireLength is the document offset at the end of this line, so offset is where the line
    // starts; e.g. entireLength 120 and a 20-char line give offset 100, and a match at index 5
    // links 105 up to 105 plus the link length.
    val index = line.indexOf(linkText)
    if (index < 0) return null

    val item = Filter.ResultItem(index + offset, index + linkText.length + offset, StudioBotHyperlinkInfo(editor))
    return Filter.Result(listOf(item))
  }

  /** [HyperlinkInfo] instance that navigates to Studio Bot when the user clicks on the link. */
  private class StudioBotHyperlinkInfo(private val editor: EditorEx) : HyperlinkInfo {
    override fun navigate(project: Project) {
      val studioBot = StudioBot.getInstance()
      if (!studioBot.isAvailable()) return

      // Obtain LOGCAT_MESSAGE_KEY from the RangeMarker associated with the line that was clicked
      val offset = editor.caretModel.offset
      val document = editor.document
      // The lambda returns true to keep looking past markers without a Logcat message, and false
      // to stop at the first one that has it, so one click sends at most one query.
      document.processRangeMarkersOverlappingWith(offset, offset) { rangeMarker ->
        val message = rangeMarker.getUserData(LOGCAT_MESSAGE_KEY) ?: return@processRangeMarkersOverlappingWith true

        val question = message.extractStudioBotContent()
        val query = StudioGeminiBundle.message("logcat.studio.bot.action.query.basic", question)

        // If the user allows context sharing, send the query to Studio Bot automatically.
        // Otherwise just deep link to Studio Bot with a pre-populated chat message.
        if (studioBot.isContextAllowed(project)) {
          // The prompt holds one user message whose text is given an empty list, so the file check
          // below passes whenever this branch runs.
          val prompt = PromptBuilderImpl(project).apply {
            userMessage { text(query, emptyList()) }
          }.build()
          // A prompt that uses files as context requires context sharing to be enabled
          val usedAnyFiles = prompt.messages.any { promptMessage ->
            promptMessage.chunks.any { it.filesUsed.isNotEmpty() } ||
              (promptMessage is Prompt.ContextMessage && promptMessage.files.isNotEmpty())
          }
          // check throws IllegalStateException if the prompt used files while context sharing is
          // off.
          check(!usedAnyFiles || StudioBot.getInstance().isContextAllowed(project)) {
            "User has not enabled context sharing. This setting must be checked before building a prompt that used any files as context."
          }
          val chat = studioBot.chat(project)
          chat.sendChatQuery(prompt, ChatBotEvent.EntryPoint.LOGCAT)
        }
        else {
          // Without context sharing the query is only placed in the chat input, so the user
          // decides whether to send it.
          studioBot.chat(project).stageChatQuery(query, ChatBotEvent.EntryPoint.LOGCAT)
        }

        // Posted with invokeLater because the tool window must be hidden on the EDT, which this
        // callback may not be running on.
        ApplicationManager.getApplication().invokeLater {
          // Hide Logcat on the EDT.
          ToolWindowManagerEx.getInstanceEx(project).hideToolWindow("Logcat", false)
        }
        return@processRangeMarkersOverlappingWith false
      }
    }
  }

  companion object {
    /**
     * Resolved once when the companion object loads, so every applyFilter call matches the same
     * string.
     */
    val linkText = StudioGeminiBundle.message("logcat.studio.bot.link.text")
  }
}

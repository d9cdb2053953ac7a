/*
 * Decides when an editor AI action is shown and enabled, and turns the applicable code into a chat
 * query. update asks isVisible and isEnabled. actionPerformed resolves the file's MimeType to a
 * CodeSelectionExtractor, builds a markdown display text and asks for confirmation. It then either
 * stages that text, when context sharing is off, or builds a full prompt with preamble, optional
 * gathered context and citation instruction and sends it. Subclasses supply language support and
 * the query prefix, and may supply a preamble and context. A remembered "don't ask" choice is kept
 * as an application-wide property.
 */
package com.android.studio.ml.bot.action

import com.android.studio.ml.ChatBotEvent
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.StudioBotFlags
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.StudioBot
import com.android.tools.idea.studiobot.action.GeminiEditorActionGroup
import com.android.tools.idea.studiobot.mimetype.forVirtualFile
import com.android.tools.idea.studiobot.mimetype.getLanguage
import com.android.tools.idea.studiobot.mimetype.markdownLanguageName
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DoNotAskOption
import com.intellij.openapi.ui.MessageDialogBuilder
import com.intellij.openapi.ui.Messages
import com.intellij.psi.PsiElement
import org.jetbrains.annotations.VisibleForTesting

/**
 * Base class for editor AI actions. This does the heavy lifting of ensuring the feature is
 * available and sending the selected code to the chat.
 */
abstract class EditorChatAction : DumbAwareAction() {

  /**
   * Visibility and enablement are set separately, and isEnabled calls isVisible again, so an
   * invisible action is also disabled.
   */
  override fun update(e: AnActionEvent) {
    e.presentation.isVisible = isVisible(e)
    e.presentation.isEnabled = isEnabled(e)
  }

  /**
   * A missing project disables the action, as do a chat that is not ready for a query and
   * AI-exclude rules that forbid it.
   */
  open fun isEnabled(e: AnActionEvent): Boolean {
    val project = e.project ?: return false
    return isVisible(e) &&
      StudioBot.getInstance().chat(project).isReadyToReceiveQuery() &&
      GeminiEditorActionGroup.isActionAllowedByAiExclude(e)
  }

  /**
   * Any missing project, editor, virtual file or MimeType hides the action.
   */
  open fun isVisible(e: AnActionEvent): Boolean {
    val project = e.project ?: return false
    val editor = e.getData(CommonDataKeys.EDITOR) ?: return false

    val virtualFile = e.dataContext.getData(CommonDataKeys.VIRTUAL_FILE) ?: return false
    val mimeType = MimeType.forVirtualFile(project, virtualFile) ?: return false
    val codeSelectionExtractor = CodeSelectionExtractor.getInstance(mimeType)
    val selection = CodeSelectionUtils.getSelectedTextOrNull(editor)
    // The default extractor is what getInstance returns when no registered extractor lists the
    // MimeType. With it, an empty selection hides the action, while language-specific extractors
    // stay visible without a selection.
    if (codeSelectionExtractor is DefaultCodeSelectionExtractor && selection == null) return false

    if (!GeminiEditorActionGroup.isEditorActionGroupVisible(e)) return false

    // Language support is checked against the editor's own language, not the file's MimeType that
    // picked the extractor above.
    val language = e.getData(CommonDataKeys.EDITOR)?.getLanguage() ?: return false
    return isSupportedLanguage(project, language)
  }

  abstract fun isSupportedLanguage(project: Project, language: MimeType): Boolean

  open fun getPreamble(language: MimeType): String? {
    return null
  }

  /**
   * A null prefix is treated as an empty string when the query is built.
   */
  abstract fun getQueryPrefix(project: Project, language: MimeType): String?

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val editor = e.getData(CommonDataKeys.EDITOR) ?: return
    val virtualFile = e.dataContext.getData(CommonDataKeys.VIRTUAL_FILE) ?: return

    val mimeType = MimeType.forVirtualFile(project, virtualFile) ?: return
    val codeSelectionExtractor = CodeSelectionExtractor.getInstance(mimeType)

    // If the extractor finds no applicable code, nothing is shown or sent.
    val codeSelection = codeSelectionExtractor.getApplicableCodeFrom(editor) ?: return
    val studioBot = StudioBot.getInstance()

    val prefix = getQueryPrefix(project, mimeType) ?: ""
    val langName = mimeType.markdownLanguageName().orEmpty()
    // For prefix "Explain", language "kotlin" and code "val x = 1", this gives
    // "Explain\n```kotlin\nval x = 1\n```"; trim drops the leading newline and trailing spaces.
    val rawDisplayText = "\n$prefix\n```$langName\n$codeSelection\n```\n      ".trim()

    // Confirmation comes after the text is built but before anything is staged or sent; declining
    // ends the action.
    if (!confirmSendCode(project)) {
      return
    }

    if (!studioBot.isContextAllowed(project)) {
      // If context sharing is not allowed, we'll let the user send the message themselves
      studioBot.chat(project).stageChatQuery(rawDisplayText, ChatBotEvent.EntryPoint.OTHER_EDITOR)
      return
    }

    val preamble = getPreamble(mimeType).orEmpty()

    // Project context is only gathered when the flag is on and a surrounding element exists.
    val surroundingPsiElement = codeSelectionExtractor.extractSurroundingPsiElement(editor)
    // A null from getContext falls back to the same emptyContext as the flag-off path.
    val (context, contextFiles) =
      if (StudioBotFlags.instance.isEditorActionContextEnabled() && surroundingPsiElement != null) {
        getContext(project, codeSelection, surroundingPsiElement) ?: emptyContext
      } else {
        emptyContext
      }

    val prompt =
      PromptBuilderImpl(project)
        .apply {
          systemMessage { text(preamble) }
          userMessage {
            // Context text is added together with contextFiles, so the prompt records those files
            // as used.
            if (context.isNotEmpty()) {
              text(context, contextFiles)
            }
            text(prefix)
            // Repeats the fence from the display text, so the model sees the same markdown block
            // the user sees.
            text("```${mimeType.markdownLanguageName().orEmpty()}\n")
            text(codeSelection)
            text("\n```\n\n")
            if (StudioBotFlags.instance.isEditorActionSourceCitationsEnabled()) {
              text(
                "If you are going to reference any symbols in the code selection or additional provided context in your answer, please cite the source file by including a markdown link at the end of your response to where the symbol is defined, or if unsure where the symbol is defined, where it is referenced."
              )
            }

            selection(virtualFile, mimeType)
          }
        }
        .build()

    // A prompt that uses any files as context requires context sharing to be enabled.
    val usedAnyFiles =
      prompt.messages.any { message ->
        message.chunks.any { it.filesUsed.isNotEmpty() } ||
          (message is Prompt.ContextMessage && message.files.isNotEmpty())
      }
    // Context sharing was already checked above, so this fails only if the setting changed in
    // between; check then throws IllegalStateException and nothing is sent.
    check(!usedAnyFiles || StudioBot.getInstance().isContextAllowed(project)) {
      "User has not enabled context sharing. This setting must be checked before building a prompt that used any files as context."
    }

    // The user sees rawDisplayText while the full prompt is what gets sent.
    studioBot.chat(project).sendChatQuery(prompt, ChatBotEvent.EntryPoint.OTHER_EDITOR, rawDisplayText)
  }

  /**
   * update runs on a background thread, so isVisible and isEnabled must not touch UI components.
   */
  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }

  /**
   * Skips the dialog when context sharing is allowed or "don't ask" was stored; otherwise it
   * returns true only on a yes answer.
   */
  private fun confirmSendCode(project: Project): Boolean {
    if (isShareWithoutConfirmation(project)) return true

    return MessageDialogBuilder.yesNo(
        SmlBundle.message("sml.studiobot.ask.confirmation.title"),
        SmlBundle.message("sml.studiobot.ask.confirmation.message"),
      )
      .doNotAsk(
        object : DoNotAskOption.Adapter() {
          override fun rememberChoice(isSelected: Boolean, exitCode: Int) {
            // The choice is stored only when the box is checked and the answer is yes; checking it
            // and answering no keeps asking.
            if (isSelected && exitCode == Messages.YES) {
              setShareWithoutConfirmation()
            }
          }

          override fun getDoNotShowMessage(): String =
            SmlBundle.message("sml.studiobot.ask.confirmation.dontAskAgain")
        }
      )
      .guessWindowAndAsk()
  }

  /**
   * Overrides should gather context from the project around the [codeSelection], using the PSI in
   * [surroundingPsiElement] to find PSI in the neighborhood of [codeSelection].
   */
  @VisibleForTesting
  open fun getContext(
    project: Project,
    codeSelection: String,
    surroundingPsiElement: PsiElement,
  ): GatheredContext? {
    // Returning null means no project context is added to the prompt.
    return null
  }

  private fun isShareWithoutConfirmation(project: Project): Boolean =
    StudioBot.getInstance().isContextAllowed(project) ||
      PropertiesComponent.getInstance().getBoolean(SEND_KEY, false)

  private fun setShareWithoutConfirmation() {
    PropertiesComponent.getInstance().setValue(SEND_KEY, true, false)
  }

  companion object {
    private const val SEND_KEY = "StudioBot.ShareCode"
  }
}

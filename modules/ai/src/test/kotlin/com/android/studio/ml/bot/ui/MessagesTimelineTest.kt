/*
 * Renders the chat timeline off screen in an ImageComposeScene and drives it with pointer events
 * and semantics actions. The tests show a question and an answer and copy the answer's code, edit
 * a question, and upvote an answer. Every test builds its messages by hand, draws them through
 * timelineScene, finds nodes by LayoutTags test tags and clicks their centres. Application-wide
 * state a test changes, the active model provider and the analytics opt-in, is put back in
 * finally.
 */
package com.android.studio.ml.bot.ui

import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerButtons
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.Density
import com.android.studio.ml.ActiveModelProvider
import com.android.studio.ml.ChatBotEvent
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.SmlConversation
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.aida.AidaModelProvider
import com.android.studio.ml.bot.MessageFeedbackModel
import com.android.studio.ml.bot.MockStudioBotFlags
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.ui.compose.LayoutTags
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import com.android.studio.ml.bot.ui.compose.timeline.UserMessageAction
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeChunk
import com.android.studio.ml.bot.ui.compose.timeline.messages.LocalUserMessageAction
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeMessage
import com.android.studio.ml.bot.ui.compose.timeline.messages.MessagesTimeline
import com.android.tools.adtui.compose.StudioTheme
import com.android.studio.ml.metrics.ANALYTICS_OPT_IN_KEY
import com.android.tools.idea.studiobot.MimeType
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ComponentManagerEx
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.project.ProjectManager
import java.awt.datatransfer.DataFlavor
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlinx.coroutines.flow.MutableStateFlow
import org.jetbrains.jewel.markdown.MarkdownBlock
import org.junit.jupiter.api.Test

/** The chat's messages drawn off screen as the timeline shows them: a question, and an answer with text and code. */
class MessagesTimelineTest {
  @Test
  fun `the timeline shows the question and the answer's text and code, and the code block's Copy copies the code`() {
    val code = "fun twice(x: Int) = 2 * x\n"
    val question =
      ComposeMessage.UserQuestion(
        1, listOf(ComposeChunk.Text("How do I double a number?", emptyList(), emptyList(), 1, SmlMetadata.NONE)),
        "conversation", null, emptyList(), emptyList(),
      )
    // Jewel's own MimeType marks the fenced block as Kotlin, while the chunk uses the plugin's
    // MimeType.
    val block = MarkdownBlock.CodeBlock.FencedCodeBlock(code, org.jetbrains.jewel.foundation.code.MimeType.Known.KOTLIN)
    val codeChunk =
      ComposeChunk.Code(
        SmlConversation.CodeChunk(code, "conversation", SmlMetadata.NONE, language = MimeType.KOTLIN), block, emptyList(),
        isFinished = true, messageId = 2, metadata = SmlMetadata.NONE,
      )
    val answer =
      ComposeMessage.BotResponse(
        2, "conversation",
        initialChunks = listOf(
          ComposeChunk.UnifiedMarkdown(
            mutableStateListOf(codeChunk), "Like this:\n```kotlin\n$code```",
            listOf(MarkdownBlock.Paragraph(AnnotatedString("Like this:")), block), 2, SmlMetadata.NONE,
          )
        ),
      )
    // The registered flags are passed here instead of the default MockStudioBotFlags.
    val scene = timelineScene(listOf(question, answer), StudioBotFlags.getInstance())
    try {
      scene.render(0)
      scene.render(1_000_000_000)
      // Message tags follow the position in the list: the question is 0 and the answer is 1.
      val question0 = LayoutTags.Timeline.Content.History.Message(0)
      val answer1 = LayoutTags.Timeline.Content.History.Message(1)
      assertNotNull(find(scene, question0.chunkWithIndex(0).root), "the question")
      assertNotNull(find(scene, answer1.chunkWithIndex(0).codeBlockWithIndex(0).code), "the answer's code")
      val copy = assertNotNull(find(scene, answer1.chunkWithIndex(0).codeBlockWithIndex(0).topActions.copyButton))
      val at = copy.boundsInRoot.center
      // The click is sent as move, press and release at the button's centre, then a later frame is
      // rendered so it takes effect.
      scene.sendPointerEvent(PointerEventType.Move, at)
      scene.sendPointerEvent(PointerEventType.Press, at, buttons = PointerButtons(isPrimaryPressed = true), button = PointerButton.Primary)
      scene.sendPointerEvent(PointerEventType.Release, at, buttons = PointerButtons(), button = PointerButton.Primary)
      scene.render(1_100_000_000)
      // Copy puts the code, trailing newline included, on the IDE clipboard.
      assertEquals(code, CopyPasteManager.getInstance().contents?.getTransferData(DataFlavor.stringFlavor))
    } finally {
      scene.close()
    }
  }

  @Test
  fun `editing a question hands its new text on as an Edit of its conversation`() {
    val question =
      ComposeMessage.UserQuestion(
        1, listOf(ComposeChunk.Text("How do I double a number?", emptyList(), emptyList(), 1, SmlMetadata.NONE)),
        "conversation", null, emptyList(), emptyList(),
      )
    val actions = mutableListOf<UserMessageAction>()
    // Every action reaching LocalUserMessageAction is recorded here.
    val scene = timelineScene(listOf(question)) { actions += it }
    try {
      scene.render(0)
      val question0 = LayoutTags.Timeline.Content.History.Message(0)
      // The pointer hovers over the question first, and the Edit button is looked up only after a
      // frame has been rendered with it there.
      scene.sendPointerEvent(PointerEventType.Move, assertNotNull(find(scene, question0.root)).boundsInRoot.center)
      scene.render(1_000_000_000)
      click(scene, assertNotNull(find(scene, "${question0.root}.editButton"), "the question's Edit button"))
      scene.render(1_100_000_000)
      // The edit field starts out holding the question's text.
      val field = assertNotNull(find(scene, "chat.timeline.question.editField"))
      assertEquals("How do I double a number?", field.config.getOrNull(SemanticsProperties.EditableText)?.text)
      // SetText replaces the field's text directly instead of typing it.
      field.config[SemanticsActions.SetText].action!!(AnnotatedString("How do I triple a number?"))
      scene.render(1_200_000_000)
      // Send is found by its text among all unmerged nodes of every owner.
      click(scene, scene.semanticsOwners.flatMap { all(it.unmergedRootSemanticsNode) }
        .first { it.config.getOrNull(SemanticsProperties.Text)?.map { t -> t.text } == listOf("Send") })
      scene.render(1_300_000_000)
      // Exactly one Edit, carrying the conversation id and the new text.
      assertEquals(listOf<UserMessageAction>(UserMessageAction.Edit("conversation", "How do I triple a number?")), actions)
    } finally {
      scene.close()
    }
  }

  @Test
  fun `rating an answer hands the rating on to the active model provider once analytics are opted in`() {
    val reported = mutableListOf<ChatBotEvent>()
    val aida = ModelProvider.getProviderById(AidaModelProvider.ID)!!
    // Delegates to the AIDA provider but records client events instead of reporting them.
    val recording = object : ModelProvider by aida {
      override fun reportClientEvent(event: ChatBotEvent) { reported += event }
    }
    val services = ApplicationManager.getApplication() as ComponentManagerEx
    val active = ActiveModelProvider.getInstance()
    // The active provider is replaced by one whose flow holds the recording provider; the original
    // is restored in finally.
    services.replaceRegularServiceInstance(ActiveModelProvider::class.java, object : ActiveModelProvider {
      override val modelProvider = MutableStateFlow<ModelProvider?>(recording)
    })
    // The opt-in is set before rendering and unset in finally.
    PropertiesComponent.getInstance().setValue(ANALYTICS_OPT_IN_KEY, true)
    val answer =
      ComposeMessage.BotResponse(
        1, "conversation", listOf(ComposeChunk.Text("Twice.", emptyList(), emptyList(), 1, SmlMetadata(42))),
        inProgress = mutableStateOf(false),
      )
    // The feedback model carries the same metadata value as the chunk, and the reported event must
    // hold it too.
    answer.feedbackModel.value = MessageFeedbackModel.createInstance(SmlMetadata(42))
    val scene = timelineScene(listOf(answer))
    try {
      scene.render(0)
      scene.render(1_000_000_000)
      click(scene, assertNotNull(find(scene, LayoutTags.Timeline.Content.History.Message(0).feedbackActions.upvoteButton)))
      scene.render(1_100_000_000)
      // One UserFeedback holding the answer's metadata and Upvoted.
      assertEquals(listOf<ChatBotEvent>(ChatBotEvent.UserFeedback(SmlMetadata(42), MessageFeedbackModel.Rating.Upvoted)), reported)
    } finally {
      scene.close()
      PropertiesComponent.getInstance().unsetValue(ANALYTICS_OPT_IN_KEY)
      services.replaceRegularServiceInstance(ActiveModelProvider::class.java, active)
    }
  }

  /** A scene of the timeline of [messages], whose user message actions go to [onAction]. */
  private fun timelineScene(
    messages: List<ComposeMessage>, studioBotFlags: StudioBotFlags = MockStudioBotFlags(), onAction: (UserMessageAction) -> Unit = {},
  ) =
    ImageComposeScene(900, 800, Density(1f)) {
      StudioTheme {
        // onAction is provided as LocalUserMessageAction, so actions raised anywhere inside the
        // timeline reach it.
        CompositionLocalProvider(LocalUserMessageAction provides onAction) {
          // The default project is used because these hand-built messages need no opened project;
          // auto scroll is off and the list starts visible.
          MessagesTimeline(
            messages = messages,
            listState = LazyListState(),
            projectProvider = ProjectProvider.wrap(ProjectManager.getInstance().defaultProject),
            copyPasteManager = CopyPasteManager.getInstance(),
            studioBotFlags = studioBotFlags,
            visibilityState = MutableTransitionState(true),
            isAutoScroll = false,
            onToggleAutoScroll = {},
          )
        }
      }
    }

  /**
   * All nodes depth first, each before its children.
   */
  private fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { all(it) }

  /**
   * Sends only the pointer events; callers render a frame afterwards so the click takes effect.
   */
  private fun click(scene: ImageComposeScene, node: SemanticsNode) {
    val at = node.boundsInRoot.center
    scene.sendPointerEvent(PointerEventType.Move, at)
    scene.sendPointerEvent(PointerEventType.Press, at, buttons = PointerButtons(isPrimaryPressed = true), button = PointerButton.Primary)
    scene.sendPointerEvent(PointerEventType.Release, at, buttons = PointerButtons(), button = PointerButton.Primary)
  }

  /**
   * Searches each semantics owner's unmerged tree and returns the first match, or null.
   */
  private fun find(scene: ImageComposeScene, tag: String): SemanticsNode? =
    scene.semanticsOwners.firstNotNullOfOrNull { find(it.unmergedRootSemanticsNode, tag) }

  private fun find(node: SemanticsNode, tag: String): SemanticsNode? =
    if (node.config.getOrNull(SemanticsProperties.TestTag) == tag) node
    else node.children.firstNotNullOfOrNull { find(it, tag) }
}

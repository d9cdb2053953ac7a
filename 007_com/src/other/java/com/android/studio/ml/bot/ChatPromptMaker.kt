/*
 * Builds the prompt sent to the chat model from the user's query, the earlier conversation,
 * context attachments and images. makePrompt gathers context either from the context drawer or
 * from every registered ChatContextProvider. It checks the context-sharing settings both before
 * and after building, and it reports file-context metrics. It then drives a PromptBuilderImpl in a
 * fixed order: an optional context message, an optional rule message, the history replayed as
 * user, model and function messages, and finally the current query with its images. The private
 * helpers turn images into blobs, pull remote contexts out of attachments and flush buffered model
 * chunks.
 */
package com.android.studio.ml.bot

import androidx.compose.runtime.internal.StabilityInferred
import com.android.studio.ml.ChatBotEvent
import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.QueryReference
import com.android.studio.ml.SmlConversation
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.configuration.isContextSharingEnabled
import com.android.studio.ml.bot.context.ChatContextProvider
import com.android.studio.ml.bot.ui.compose.LoadablePainter
import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.android.studio.ml.bot.ui.compose.timeline.ContextDrawerAttachment
import com.android.studio.ml.bot.ui.compose.timeline.ImageAttachment
import com.android.studio.ml.bot.ui.compose.timeline.LocalFileAttachment
import com.android.studio.ml.bot.ui.compose.timeline.context.ContextDrawerState
import com.android.studio.ml.prompting.toContextFileOrNull
import com.android.studio.ml.prompting.toRemoteContextOrNull
import com.android.tools.idea.studiobot.StudioBot
import com.android.tools.idea.studiobot.configuration.ContextSharingSettingsProvider
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.PromptBuilder
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.google.common.annotations.VisibleForTesting
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import java.nio.file.Files

@StabilityInferred(parameters = 1)
object ChatPromptMaker {
  @VisibleForTesting
  suspend fun makePrompt(
    project: Project,
    query: String,
    history: List<SmlConversation>,
    contextDrawerState: ContextDrawerState?,
    imageAttachments: List<ImageAttachment>,
  ): Prompt {
    // The drawer supplies context only when the attachment flag is on and a drawer state exists.
    // Otherwise the context from all providers is concatenated in provider order.
    val context: List<Attachment> =
      if (StudioBotFlags.getInstance().isContextAttachmentEnabled && contextDrawerState != null) {
        contextDrawerState.getContextFromProviders(project)
      } else {
        ChatContextProvider.providers.flatMap { provider ->
          provider.getContext(project)
        }
      }
    // Check that context providers didn't return any files when context sharing is disabled
    // by the user
    if (!StudioBotAppSettings.getInstance().isContextSharingEnabled(project)) {
      // error() throws IllegalStateException, so one local file attachment, or one text attachment
      // that lists files used, aborts prompt building while sharing is disabled.
      context.find { attachment ->
        attachment is LocalFileAttachment || attachment is Attachment.Text && attachment.filesUsed.isNotEmpty()
      }?.let {
        error(
          "Files were attached by context providers despite " +
           "context-sharing being disabled")
      }
    }

    // Context is split by kind here. Provider image attachments are not put in the context block;
    // they join the final user message together with the explicit imageAttachments.
    val textFileContexts = context.filterIsInstance<Attachment.TextFile>()
    val imageContexts = context.filterIsInstance<ImageAttachment>()
    val textContexts = context.filterIsInstance<Attachment.Text>()
    val ruleContexts = context.filterIsInstance<Attachment.Rule>()
    // User-picked files count only in drawer mode. Folders expand to their contained text files,
    // other attachment kinds are dropped, and a null userAttachments list yields an empty list.
    val attachedTextFileAttachments: List<Attachment.TextFile> =
      if (StudioBotFlags.getInstance().isContextAttachmentEnabled && contextDrawerState != null) {
        contextDrawerState.userAttachments?.flatMap { attachment ->
          when (attachment) {
            is Attachment.TextFile -> listOf(attachment)
            is Attachment.Folder -> attachment.textFileAttachments
            else -> emptyList()
          }
        } ?: emptyList()
      } else emptyList()
    // Files matched by the project's AI exclusion service are removed before conversion.
    // mapNotNull then also drops any attachment that toContextFileOrNull cannot turn into a
    // context file.
    val includedTextFiles =
      attachedTextFileAttachments.filterNot {
        StudioBot.getInstance()
          .aiExcludeService(project)
          .isFileExcluded(it.path)
      }
    val userAttachedFiles =
      includedTextFiles.mapNotNull { it.toContextFileOrNull(project) }

    // Metrics see provider text files plus only those user files that survived exclusion and
    // conversion.
    reportContextMetrics(project, textFileContexts, userAttachedFiles)

    // Remote contexts are taken from the drawer's user attachments whenever a drawer state is
    // present. A null state or null list gives none.
    val contextDrawerRemoteContexts = getRemoteContexts(contextDrawerState?.userAttachments ?: emptyList())

    val prompt =
      PromptBuilderImpl(project).apply {
        // The context message is added only if at least one of these four lists is non-empty.
        // Rules and images alone never create a context message.
        if (textContexts.isNotEmpty () || textFileContexts.isNotEmpty() || contextDrawerRemoteContexts.isNotEmpty() || userAttachedFiles.isNotEmpty()) {
          context(
            contextBlock(
              textFileContexts,
              textContexts,
              userAttachedFiles,
              contextDrawerRemoteContexts,
              project
            )
          )
        }
        // Rules go into their own rule message rather than into the context block.
        if (ruleContexts.isNotEmpty()) {
          ruleMessage(ruleBlock(ruleContexts))
        }
        // Consecutive model output (unverified text and code chunks) is collected here so it
        // becomes a single model message. The buffer is flushed at each request, at each tool call
        // or response, and at EndOfMessage. Example: [Request, Text, Code, EndOfMessage, Request]
        // yields user, model(Text+Code), user.
        val modelMessageBuffer = mutableListOf<SmlConversation>()
        for ((index, chunk) in history.withIndex()) {
          when (chunk) {
            is SmlConversation.Request -> {
              appendModelMessageChunks(modelMessageBuffer)
              modelMessageBuffer.clear()
              // requestBlock receives the whole history and this chunk's index, not just the
              // chunk.
              userMessage(requestBlock(chunk, history, index))
            }

            // verified chunks are ignored
            is SmlConversation.TextChunk ->
              if (!chunk.verified) {
                modelMessageBuffer.add(chunk)
              }

            is SmlConversation.CodeChunk -> modelMessageBuffer.add(chunk)
            is SmlConversation.BlockedCodeChunk -> { /* no-op */
            }

            is SmlConversation.ErrorChunk -> { /* no-op */
            }

            is SmlConversation.ThoughtChunk -> { /* no-op */
            }

            is SmlConversation.ToolCallChunk -> {
              appendModelMessageChunks(modelMessageBuffer)
              modelMessageBuffer.clear()
              // Flushing before the call keeps earlier model text ahead of the function call in
              // message order.
              functionCall(chunk.tool.name, chunk.args)
            }

            is SmlConversation.ToolCallResponseChunk -> {
              appendModelMessageChunks(modelMessageBuffer)
              modelMessageBuffer.clear()
              functionResponse(chunk.tool.name, chunk.response)
            }
            is SmlConversation.ToolCallWithResponseChunk -> {
              appendModelMessageChunks(modelMessageBuffer)
              modelMessageBuffer.clear()
              functionCall(chunk.tool.name, chunk.args)
              // A combined chunk emits the call and then its response, matching the order of the
              // separate chunk types.
              functionResponse(chunk.tool.name, chunk.response)
            }

            is SmlConversation.EndOfMessage -> {
              appendModelMessageChunks(modelMessageBuffer)
              modelMessageBuffer.clear()
            }

            is SmlConversation.CitationsChunk -> { }
            is SmlConversation.FileUsageChunk -> { }
            is SmlConversation.AgentChangesSummaryChunk -> { }
          }
        }
        // The current query is always the last user message. Its images follow the text, provider
        // images first and explicit attachments after.
        userMessage {
          text(query)

          (imageContexts + imageAttachments).forEach { imageAttachment(it) }
        }
      }.build()

    // If any files were used as context, ensure that context sharing is allowed
    if (
      prompt.messages.any {
        // Any chunk that reports files used triggers the check, as does a context file not
        // attached by the user. A context message holding only user-attached files does not
        // trigger it.
        it.chunks.any { chunk -> chunk.filesUsed.isNotEmpty() } ||
          (it is Prompt.ContextMessage && it.files.any { file -> !file.attachedByUser })
      } &&
      !ContextSharingSettingsProvider.isContextSharingAllowed(project)
    ) {
      error(
        "User has not enabled context sharing. This setting must be checked before " +
          "building a prompt that used any files as context."
      )
    }

    return prompt
  }

  /**
   * Each image becomes a blob carrying its bytes and MIME type. The painter and id are passed
   * along as extra data.
   */
  private fun PromptBuilder.MessageBuilder.imageAttachment(attachment: ImageAttachment) {
    when (attachment) {
      is Attachment.InMemoryImage -> {
        // This branch casts the painter to Loaded without testing it first, so an in-memory image
        // must already be loaded when the prompt is built.
        blob(
          imageBytes =
            (attachment.painter.value as LoadablePainter.Loaded).imageBytes,
          mimeType = attachment.mimeType,
          extraData =
          mutableMapOf<String, Any>(
            "AttachmentPainter" to
              (attachment.painter.value as LoadablePainter.Loaded).painter,
            "AttachmentId" to attachment.id,
          )
            .apply {
              // The path key is added only when a path exists, unlike the Image branch, which
              // always includes it.
              attachment.path?.let { put("AttachmentPath", it) }
            },
        )
      }

      is Attachment.Image -> {
        // A file image whose painter has not finished loading is logged and left out, so the
        // message simply lacks that image.
        if (attachment.painter.value is LoadablePainter.Loaded) {
          val painter = attachment.painter.value
          check(painter is LoadablePainter.Loaded) { "Only loaded images can be serialized." }
          blob(
            imageBytes = painter.imageBytes,
            mimeType = attachment.mimeType,
            extraData =
            mapOf(
              "AttachmentPainter" to painter.painter,
              "AttachmentId" to attachment.id,
              "AttachmentPath" to attachment.path,
            ),
          )
        } else {
          Logger.getInstance(PromptBuilder.MessageBuilder::class.java)
            .info("Ignoring non-loaded image attachment:\n$attachment")
        }
      }
    }
  }

  /**
   * Logs one query-with-context event, and only when at least one file was used. For example, 2
   * provider files and 1 user file give totalEntries 3 with three attachment entries.
   */
  private fun reportContextMetrics(
    project: Project,
    textFileContexts: List<Attachment.TextFile>,
    attachedTextFiles: List<Prompt.ContextFile>,
  ) {
    val numberOfAttachedTextFiles = textFileContexts.size + attachedTextFiles.size
    if (numberOfAttachedTextFiles > 0) {
      val queryAttachmentInfo =
        textFileContexts.map {
          // Files.size reads the size from disk and throws an IOException if the file cannot be
          // read.
          ChatBotEvent.QueryAttachmentInfo(
            Files.size(it.path),
            when {
              // The labels are checked in order, so a file that is both current and recent is
              // reported as CURRENT_FILE. A file with none of the three flags gets a null label.
              it.isCurrentFile -> "CURRENT_FILE"
              it.isAgentMdFile -> "AGENT_MD"
              it.isRecentFile -> "RECENT_FILE"
              else -> null
            },
          )
        }
      val attachedFilesInfo =
        attachedTextFiles.map {
          // User-attached files are sized through their virtual file's NIO path and always
          // labelled ATTACHED_BY_USER.
          ChatBotEvent.QueryAttachmentInfo(
            Files.size(it.virtualFile.toNioPath()),
            "ATTACHED_BY_USER",
          )
        }
      val queryBoxEventMetadata =
        ChatBotEvent.QueryBoxEventMetadata(
          category = QueryReference.Category.FILES.toString(),
          totalEntries = numberOfAttachedTextFiles,
          attachment = queryAttachmentInfo + attachedFilesInfo,
        )
      MetricsReporter.getInstance()
        .logChatBotEvent(
          ChatBotEvent.QueryBoxEvent(
            ChatBotEvent.QueryBoxEventType.QUERY_WITH_CONTEXT_SUBMITTED,
            queryBoxEventMetadata,
          )
        )
    }
  }

  /**
   * Converts the remote context attachments among the given attachments into a list of remote contexts.
   */
  private fun getRemoteContexts(attachments: List<Attachment>): List<Prompt.RemoteContext> =
    attachments.filterIsInstance<Attachment.RemoteContextAttachment>()
      .mapNotNull { attachment -> (attachment as ContextDrawerAttachment).toRemoteContextOrNull() }

  /**
   * An empty buffer adds nothing, so repeated flushes never create empty model messages. The
   * buffer is not cleared here; each caller clears it after the flush.
   */
  private fun PromptBuilder.appendModelMessageChunks(
    conversationEvents: List<SmlConversation>
  ) {
    if (conversationEvents.isNotEmpty()) {
      modelMessage(modelMessageBlock(conversationEvents))
    }
  }
}

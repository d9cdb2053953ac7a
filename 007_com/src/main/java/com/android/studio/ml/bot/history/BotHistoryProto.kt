/*
 * Converts chat items between live SmlConversation objects and BotHistoryEntry protobuf messages,
 * in both directions. On save, makeRequestProto handles prompts; makeChunkProto first asks
 * makeBlockProto for a Block, then picks an EntryKind. On load, makeSmlConversation dispatches on
 * the entry kind and rebuilds the chunk from the block's oneof case. Nested values (errors,
 * citations, topics, dependencies, actions, fragments) each have a paired toProto/fromProto helper
 * whose field names, string keys and enum mappings must stay in step. Some chunk kinds produce no
 * entry at all. Malformed blocks either fall back to defaults or throw.
 */
package com.android.studio.ml.bot.history

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.text.TextRange

import com.android.studio.ml.IntegrateCodeBlockMetadata
import com.android.studio.ml.ModelError
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.SmlConversation
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.generateConversationId
import com.android.studio.ml.bot.parse.CodeBlockAction
import com.android.studio.ml.bot.parse.CodeFragment
import com.android.studio.ml.bot.parse.CodeFragmentType
import com.android.studio.ml.bot.parse.DependencyInfo
import com.android.studio.ml.bot.parse.DependencyType
import com.android.studio.ml.bot.parse.NameSuggestions
import com.android.studio.ml.bot.parse.Topic
import com.android.studio.ml.bot.ui.compose.LoadablePainter
import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.android.studio.ml.bot.ui.compose.timeline.ImageAttachment
import com.android.studio.ml.proto.BotHistoryEntry
import com.android.studio.ml.proto.BotHistoryEntry.Block.ErrorBlock.ErrorType
import com.android.studio.ml.proto.BotHistoryEntry.EntryKind
import com.android.tools.idea.studiobot.Citation
import com.android.tools.idea.studiobot.CitationAction.CITE_INDIRECT
import com.android.tools.idea.studiobot.FileUsage
import com.android.tools.idea.studiobot.LocalFile
import com.android.tools.idea.studiobot.MimeType
import com.google.aiplugin.agents.ToolCallMetadata
import com.google.aiplugin.agents.ToolsProvider
import com.google.protobuf.ByteString

import java.nio.file.Paths

import org.jetbrains.compose.resources.decodeToImageBitmap

object BotHistoryProto {
  /**
   * A null language is stored as UNKNOWN's string form rather than left unset. On load,
   * mimeTypeFrom discards any parsed value equal to MimeType.UNKNOWN.
   */
  fun historyEntryLanguageFrom(language: MimeType?): MimeType = language ?: MimeType.UNKNOWN

  /**
   * An explicit string wins even when the Language enum is also set; the enum is consulted only
   * when the string is absent. Example: a null string with Language.TOML gives MimeType.TOML,
   * while a string that parses to UNKNOWN gives null without falling back to the enum.
   */
  fun mimeTypeFrom(mimeTypeString: String?, language: BotHistoryEntry.Language?): MimeType? {
    // if mime type is very explicitly set for the user, respect it
    return if (mimeTypeString != null) {
      // don't transfer unknown mime types
      MimeType(mimeTypeString).takeIf { it != MimeType.UNKNOWN }
    } else { // the mime type will not be very specific, so set what we can based on language
      // The else branch covers a null language as well as the proto's unspecified and unrecognized
      // values, all giving null.
      when (language) {
        BotHistoryEntry.Language.KOTLIN -> MimeType.KOTLIN
        BotHistoryEntry.Language.JAVA -> MimeType.JAVA
        BotHistoryEntry.Language.XML -> MimeType.XML
        BotHistoryEntry.Language.MANIFEST -> MimeType.MANIFEST
        BotHistoryEntry.Language.GRADLE_KTS -> MimeType.GRADLE_KTS
        BotHistoryEntry.Language.GRADLE -> MimeType.GRADLE
        BotHistoryEntry.Language.TOML -> MimeType.TOML
        BotHistoryEntry.Language.JSON -> MimeType.JSON
        BotHistoryEntry.Language.TEXT -> MimeType.TEXT
        BotHistoryEntry.Language.C -> MimeType.C
        BotHistoryEntry.Language.CPP -> MimeType.CPP
        else -> null
      }
    }
  }

  /**
   * Builds a PROMPT entry from the request. Its text, markdown flag and inline ranges live on the
   * entry itself rather than in a Block, which is why fromProto rebuilds prompts without touching
   * block.
   */
  fun makeRequestProto(request: SmlConversation.Request): BotHistoryEntry {
    // filterIsInstance keeps only ImageAttachment, so attachments of any other kind are not
    // written to history.
    val attachments =
      request.attachments
        .filterIsInstance<ImageAttachment>()
        .mapNotNull { attachment ->
          val painter = attachment.painter.value
          // Only images whose bytes have finished loading are persisted; an attachment still
          // loading or failed is dropped from the entry without error.
          if (painter is LoadablePainter.Loaded) {
            // The image bytes, id and path are all stored because fromProto drops any attachment
            // lacking an image or a path and rebuilds the painter from these bytes.
            BotHistoryEntry.Attachment.newBuilder()
              .setImage(
                BotHistoryEntry.Attachment.Image.newBuilder()
                  .setMimeType(attachment.mimeType.toString())
                  .setRawBytes(ByteString.copyFrom(painter.imageBytes))
                  .build()
              )
              .setId(attachment.id)
              .setPath(attachment.path.toString())
              .build()
          } else null
        }

    return BotHistoryEntry.newBuilder()
      .setKind(EntryKind.PROMPT)
      .setText(request.text)
      .setConversationId(request.conversationId)
      .setPromptMetadata(
        BotHistoryEntry.PromptMetadata.newBuilder()
          .setIsMarkdown(request.isMarkdown)
          .addAllInlineReferences(
            request.inlineReferenceRanges.map {
              // Each range is stored as its raw start and end indices; on load
              // TextRange(startIndex, endIndex) restores the same pair.
              BotHistoryEntry.Block.Range.newBuilder().setStartIndex(it.start).setEndIndex(it.end).build()
            },
          ),
      )
      .addAllAttachments(attachments)
      .build()
  }

  /** The entry of [chunk], or null for the chunks that are not persisted. */
  fun makeChunkProto(chunk: SmlConversation.ResponseChunk): BotHistoryEntry? {
    // makeBlockProto yields null for ToolCallChunk, ThoughtChunk, AgentChangesSummaryChunk and
    // SummaryChunk, so those chunks return here before any kind is chosen.
    val block = chunk.makeBlockProto() ?: return null
    // Both tool-call chunk types share TOOL_CALL_CHUNK, and fromProto always restores that kind as
    // ToolCallWithResponseChunk. The else branch returns null even though a block was already
    // built.
    val kind =
      when (chunk) {
        is SmlConversation.TextChunk -> EntryKind.MARKDOWN_CHUNK
        is SmlConversation.CodeChunk -> EntryKind.CODE_CHUNK
        is SmlConversation.BlockedCodeChunk -> EntryKind.BLOCKED_CODE_CHUNK
        is SmlConversation.ErrorChunk -> EntryKind.ERROR_CHUNK
        is SmlConversation.CitationsChunk -> EntryKind.CITATIONS_CHUNK
        is SmlConversation.FileUsageChunk -> EntryKind.FILE_USAGE_CHUNK
        is SmlConversation.EndOfMessage -> EntryKind.END_OF_MESSAGE
        is SmlConversation.ToolCallResponseChunk,
        is SmlConversation.ToolCallWithResponseChunk -> EntryKind.TOOL_CALL_CHUNK
        else -> return null
      }
    // The entry carries its own copy of the conversation id. On load it is this entry-level id,
    // not anything in the block, that every restored chunk receives.
    val builder = BotHistoryEntry.newBuilder().setKind(kind).setConversationId(chunk.conversationId)
    // A null chunk text leaves the entry's text field unset. Block.fromProto reads the block's own
    // text, which makeBlockProto sets separately.
    chunk.text?.let { builder.setText(it) }
    if (chunk is SmlConversation.TextChunk) builder.setVerified(chunk.verified)
    // The language is written on the entry here as well as inside the CodeBlock. Block.fromProto
    // reads only the CodeBlock copy.
    if (chunk is SmlConversation.CodeChunk) builder.setMimeType(historyEntryLanguageFrom(chunk.language).toString())
    return builder.setBlock(block).build()
  }

  /**
   * Returns null for unspecified or unrecognized kinds. It throws when the block is missing, when
   * the block case does not fit the kind, or when a nested enum or dependency type cannot be
   * mapped.
   */
  fun makeSmlConversation(data: BotHistoryEntry): SmlConversation? {
    return data.fromProto()
  }
}

/**
 * Maps a persisted [BotHistoryEntry] back to the corresponding [SmlConversation], or null for
 * entries of an unspecified or unrecognized kind.
 */
private fun BotHistoryEntry.fromProto(): SmlConversation? {
  // An empty id is replaced by calling generateConversationId() once for this entry. Entries are
  // treated one at a time, so nothing here links such entries to each other.
  val conversationId = this.conversationId.ifEmpty { generateConversationId() }
  return when (kind) {
    // Prompts are rebuilt purely from entry-level fields and prompt metadata; any block on a
    // PROMPT entry is ignored.
    EntryKind.PROMPT -> {
      SmlConversation.Request(
        text,
        conversationId = conversationId,
        attachments = attachmentsList
          .mapNotNull { attachment ->
            if (!attachment.hasImage()) return@mapNotNull null
            // Attachments without both an image and a path are skipped silently. Those that remain
            // are decoded eagerly here rather than loaded lazily.
            if (!attachment.hasPath()) return@mapNotNull null
            val contents = attachment.image.rawBytes.toByteArray()
            val mimeType = MimeType(attachment.image.mimeType)
            // The painter is wrapped as already Loaded, matching the check in makeRequestProto. A
            // restored image is therefore written out again, with the same bytes, on the next
            // save.
            val painter = mutableStateOf(
              LoadablePainter.Loaded(
                painter = BitmapPainter(contents.decodeToImageBitmap()),
                imageBytes = contents,
              ),
            )
            // Restored images become InMemoryImage with the saved id and path, so later code holds
            // the bytes directly rather than re-reading the file at that path.
            Attachment.InMemoryImage(attachment.id, Paths.get(attachment.path), mimeType, painter)
          },
        inlineReferenceRanges = promptMetadata.inlineReferencesList.map {
          TextRange(it.startIndex, it.endIndex)
        },
        isMarkdown = promptMetadata.isMarkdown,
      )
    }
    // Each kind expects one block case. The cast throws ClassCastException on a mismatch, for
    // example a CODE_CHUNK entry whose block holds a TEXT_BLOCK.
    EntryKind.CODE_CHUNK -> block.fromProto(conversationId) as SmlConversation.CodeChunk
    EntryKind.MARKDOWN_CHUNK -> block.fromProto(conversationId) as SmlConversation.TextChunk
    EntryKind.CITATIONS_CHUNK -> block.fromProto(conversationId) as SmlConversation.CitationsChunk
    EntryKind.FILE_USAGE_CHUNK -> block.fromProto(conversationId) as SmlConversation.FileUsageChunk
    EntryKind.ERROR_CHUNK -> block.fromProto(conversationId) as SmlConversation.ErrorChunk
    EntryKind.END_OF_MESSAGE -> block.fromProto(conversationId) as SmlConversation.EndOfMessage
    EntryKind.BLOCKED_CODE_CHUNK -> block.fromProto(conversationId) as SmlConversation.BlockedCodeChunk
    // Entries saved from a ToolCallResponseChunk come back as ToolCallWithResponseChunk, since
    // both kinds write the same block.
    EntryKind.TOOL_CALL_CHUNK -> block.fromProto(conversationId) as SmlConversation.ToolCallWithResponseChunk
    // Only these two kinds yield null. Every other kind either produces a chunk or throws.
    EntryKind.ENTRY_KIND_UNSPECIFIED,
    EntryKind.UNRECOGNIZED -> null
  }
}

/**
 * Every chunk rebuilt here gets SmlMetadata.NONE, because no metadata is written on save.
 */
private fun BotHistoryEntry.Block?.fromProto(conversationId: String): SmlConversation? {
  // A missing block aborts loading of the entry with IllegalStateException, instead of returning
  // null like an unknown kind does.
  if (this == null) error("no persisted block entries")
  return when (blockCase) {
    // The null case is listed so the when stays exhaustive over the Java enum, which the compiler
    // treats as nullable.
    null,
    BotHistoryEntry.Block.BlockCase.BLOCK_NOT_SET -> error("no persisted block entries")
    // No content is read back for a blocked code chunk. The localized text written by
    // makeBlockProto is not used when rebuilding it.
    BotHistoryEntry.Block.BlockCase.BLOCKED_CODE_BLOCK -> SmlConversation.BlockedCodeChunk(
      conversationId = conversationId,
      metadata = SmlMetadata.NONE,
    )
    // The mime string is passed only when hasMimeType() is true, so an unset field becomes null
    // and the older Language enum decides. An unknown fragment type, action or dependency type
    // throws and aborts the whole chunk.
    BotHistoryEntry.Block.BlockCase.CODE_BLOCK -> SmlConversation.CodeChunk(
      text = text,
      conversationId = conversationId,
      metadata = SmlMetadata.NONE,
      language = BotHistoryProto.mimeTypeFrom(
        if (codeBlock.hasMimeType()) codeBlock.mimeType else null,
        codeBlock.language,
      ),
      fragments = codeBlock.codeFragmentsList?.map { it.fromProto() } ?: emptyList(),
      errors = codeBlock.errorsList,
      precomputedDependencies = codeBlock.precomputedDependenciesList.map { it.fromProto() },
      actions = codeBlock.actionsList.map { it.fromProto() },
    )
    // ACTIONS_BLOCK is the persisted form of EndOfMessage. Integrate-metadata entries without file
    // changes are dropped by mapNotNull.
    BotHistoryEntry.Block.BlockCase.ACTIONS_BLOCK -> SmlConversation.EndOfMessage(
      conversationId = conversationId,
      metadata = SmlMetadata.NONE,
      nameSuggestions = if (actionsBlock.hasNameSuggestions()) {
        // hasNameSuggestions() tells an absent message apart from an empty one. This works because
        // makeBlockProto sets it only for non-null suggestions.
        actionsBlock.nameSuggestions.fromProto()
      } else {
        null
      },
      codeBlockMetadata = actionsBlock.integrateCodeBlockMetadataList.mapNotNull { it.fromProto() },
      topics = actionsBlock.topicsList.map { it.fromProto() },
    )

    // Citations are rebuilt grouped by kind: bare URLs, then web, then remote repository, then
    // local file. Order within a kind is kept, but the original interleaving across kinds is not.
    // Each citation gets CITE_INDIRECT, since no action is stored. Bare URLs get EMPTY_RANGE and
    // no license; makeBlockProto writes nothing to urlsList.
    BotHistoryEntry.Block.BlockCase.CITATIONS_BLOCK -> {
      SmlConversation.CitationsChunk(
        conversationId = conversationId,
        citations = buildList {
          // Push web citations stored as plain URLs.
          citationsBlock.urlsList.forEach { url ->
            add(
              Citation.Web(
                action = CITE_INDIRECT,
                url = url,
                range = com.intellij.openapi.util.TextRange.EMPTY_RANGE,
                license = null,
              ),
            )
          }

          // Push web citations.
          citationsBlock.webCitationsList.forEach {
            // hasLicense() keeps an unset license as null rather than the proto's empty-string
            // default.
            add(
              Citation.Web(
                action = CITE_INDIRECT,
                url = it.url,
                range = it.range.toTextRange(),
                license = if (it.hasLicense()) it.license else null,
              ),
            )
          }

          // Push remote repository citations.
          citationsBlock.remoteRepositoryCitationsList.forEach {
            // Remote repository citations restore the file path, repository URL and range exactly
            // as written by makeBlockProto.
            add(
              Citation.RemoteRepository(
                action = CITE_INDIRECT,
                filePath = it.filePath,
                repositoryUrl = it.repositoryUrl,
                range = it.range.toTextRange(),
              ),
            )
          }

          // Push local file citations.
          citationsBlock.localFileCitationsList.forEach {
            // Local file citations carry only a path and a range.
            add(
              Citation.LocalFile(
                action = CITE_INDIRECT,
                filePath = it.filePath,
                range = it.range.toTextRange(),
              ),
            )
          }
        },
        metadata = SmlMetadata.NONE,
      )
    }
    // Paths are wrapped as LocalFile and collected with toSet(), so duplicate stored paths
    // collapse into one included file.
    BotHistoryEntry.Block.BlockCase.FILE_USAGE_BLOCK -> SmlConversation.FileUsageChunk(
      conversationId = conversationId,
      fileUsage = FileUsage(fileUsageBlock.includedFilesList.map { LocalFile(it) }.toSet()),
      metadata = SmlMetadata.NONE,
    )
    // errorBlock.fromProto never returns null. Any unreadable error becomes Generic("Unknown
    // error").
    BotHistoryEntry.Block.BlockCase.ERROR_BLOCK -> SmlConversation.ErrorChunk(
      conversationId = conversationId,
      error = errorBlock.fromProto(),
      metadata = SmlMetadata.NONE,
    )
    // The verified flag is read from the text block. The copy makeChunkProto also sets on the
    // entry is not used here.
    BotHistoryEntry.Block.BlockCase.TEXT_BLOCK -> SmlConversation.TextChunk(
      text = text,
      conversationId = conversationId,
      metadata = SmlMetadata.NONE,
      topics = textBlock.topicsList.map { it.fromProto() },
      verified = textBlock.verified,
    )
    // No call id is stored, so the tool name doubles as toolCallId. The tool is looked up by name;
    // singleOrNull gives null both when no tool matches and when several do, and either case falls
    // back to UnregisteredTool. Args are built with associate, so a repeated arg name keeps its
    // last value. The image is not restored, and metadata is default.
    BotHistoryEntry.Block.BlockCase.TOOL_CALL_BLOCK -> SmlConversation.ToolCallWithResponseChunk(
      conversationId = conversationId,
      toolCallId = toolCallBlock.toolName,
      tool = ToolsProvider.tools.singleOrNull { it.name == toolCallBlock.toolName } ?: UnregisteredTool(
        toolCallBlock.toolName,
      ),
      args = toolCallBlock.argsList.associate { it.argName to getValue(it) },
      response = toolCallBlock.response,
      image = null,
      metadata = SmlMetadata.NONE,
      toolCallMetadata = ToolCallMetadata(),
    )
  }
}

/**
 * A typed Struct value takes precedence. The plain string argValue is used only when no typed
 * value is present; makeBlockProto always writes the typed form.
 */
private fun getValue(arg: BotHistoryEntry.Block.ToolCallArg) =
  if (arg.hasArgTypedValue()) {
    // StructProtoUtil converts the stored protobuf Value back to a plain value; its typing rules
    // belong to that helper.
    StructProtoUtil.from(arg.argTypedValue)
  } else {
    arg.argValue
  }

/**
 * Returns null for the chunk kinds that are not persisted. As an exhaustive when over the chunk's
 * subtypes, it fails to compile until each new subtype gets a branch. EndOfMessage and tool-call
 * blocks get no text, while the other persisted blocks copy the chunk text.
 */
internal fun SmlConversation.ResponseChunk.makeBlockProto(): BotHistoryEntry.Block? =
  when (this) {
    is SmlConversation.CodeChunk -> BotHistoryEntry.Block.newBuilder()
      .setCodeBlock(
        BotHistoryEntry.Block.CodeBlock.newBuilder()
          .setMimeType(BotHistoryProto.historyEntryLanguageFrom(language).toString())
          .addAllCodeFragments(fragments.map { it.toProto() })
          .addAllErrors(errors)
          .addAllActions(actions.map { it.toProto() })
          .addAllPrecomputedDependencies(precomputedDependencies.map { it.toProto() })
          .build(),
      )
      .setText(text)
      .build()
    is SmlConversation.TextChunk -> BotHistoryEntry.Block.newBuilder()
      .setTextBlock(
        BotHistoryEntry.Block.TextBlock.newBuilder()
          .setVerified(verified)
          .addAllTopics(topics.map { it.toProto() })
          .build(),
      )
      .setText(text)
      .build()
    is SmlConversation.EndOfMessage -> BotHistoryEntry.Block.newBuilder()
      .setActionsBlock(
        BotHistoryEntry.Block.ActionsBlock.newBuilder()
          .addAllTopics(topics.map { it.toProto() })
          .let {
            // The message is set only for non-null suggestions, so hasNameSuggestions() on load
            // can tell that none were present.
            if (nameSuggestions != null) it.setNameSuggestions(nameSuggestions.toProto()) else it
          }
          .addAllIntegrateCodeBlockMetadata(codeBlockMetadata.map { it.toProto() })
          .build(),
      ).build()
    is SmlConversation.ErrorChunk -> BotHistoryEntry.Block.newBuilder()
      .setErrorBlock(
        BotHistoryEntry.Block.ErrorBlock.newBuilder()
          .setType(error.toProtoErrorType())
          .putAllExtraData(error.toProtoExtraData())
          .build(),
      )
      .setText(text)
      .build()
    is SmlConversation.CitationsChunk -> {
      // Citations are sorted into per-kind lists on this builder, which is why their cross-kind
      // order cannot be recovered on load.
      val citationsBlockBuilder = BotHistoryEntry.Block.CitationsBlock.newBuilder()

      // Each citation is routed by subtype. Only Web, LocalFile and RemoteRepository are written;
      // the empty else branch skips any other kind.
      citations.forEach {
        when (it) {
          is Citation.Web -> {
            // The license is set only when non-null, because generated protobuf setters reject
            // null; an unset license loads back as null.
            citationsBlockBuilder.addWebCitations(
              BotHistoryEntry.Block.WebCitation.newBuilder()
                .setUrl(it.url)
                .setRange(it.range.toRange())
                .apply { if (it.license != null) setLicense(it.license!!) }
                .build(),
            )
          }
          is Citation.LocalFile -> citationsBlockBuilder.addLocalFileCitations(
            BotHistoryEntry.Block.LocalFileCitation.newBuilder()
              .setFilePath(it.filePath)
              .setRange(it.range.toRange())
              .build(),
          )
          is Citation.RemoteRepository -> citationsBlockBuilder.addRemoteRepositoryCitations(
            BotHistoryEntry.Block.RemoteRepositoryCitation.newBuilder()
              .setRepositoryUrl(it.repositoryUrl)
              .setFilePath(it.filePath)
              .setRange(it.range.toRange())
              .build(),
          )
          else -> {
            // Other citation kinds are not persisted.
          }
        }
      }
      // The block's text is the chunk text itself, independent of the citation lists.
      BotHistoryEntry.Block.newBuilder()
        .setCitationsBlock(citationsBlockBuilder.build())
        .setText(text)
        .build()
    }
    is SmlConversation.FileUsageChunk -> BotHistoryEntry.Block.newBuilder()
      .setFileUsageBlock(
        BotHistoryEntry.Block.FileUsageBlock.newBuilder()
          .addAllIncludedFiles(fileUsage.includedFiles.map { it.fullPath })
          .build(),
      )
      .setText(text)
      .build()
    is SmlConversation.BlockedCodeChunk -> BotHistoryEntry.Block.newBuilder()
      .setBlockedCodeBlock(BotHistoryEntry.Block.BlockedCodeBlock.newBuilder().build())
      .setText(SmlBundle.message("sml.studiobot.timeline.blocked.code.html"))
      .build()
    is SmlConversation.ToolCallChunk -> null // Not persisted
    is SmlConversation.ThoughtChunk -> null // Not persisted
    is SmlConversation.ToolCallResponseChunk -> BotHistoryEntry.Block.newBuilder()
      .setToolCallBlock(
        BotHistoryEntry.Block.ToolCallBlock.newBuilder()
          .setToolName(tool.name)
          .addAllArgs(
            args.map {
              // Every argument is written as a typed Value, so getValue takes its typed branch for
              // entries saved here.
              BotHistoryEntry.Block.ToolCallArg.newBuilder()
                .setArgName(it.key)
                .setArgTypedValue(StructProtoUtil.toValue(it.value))
                .build()
            },
          )
          .setResponse(response)
          .build(),
      )
      .build()
    is SmlConversation.ToolCallWithResponseChunk -> BotHistoryEntry.Block.newBuilder()
      .setToolCallBlock(
        BotHistoryEntry.Block.ToolCallBlock.newBuilder()
          .setToolName(tool.name)
          .addAllArgs(
            args.map {
              // This is byte-for-byte the same block as the ToolCallResponseChunk branch, so the
              // two chunk types cannot be told apart once saved.
              BotHistoryEntry.Block.ToolCallArg.newBuilder()
                .setArgName(it.key)
                .setArgTypedValue(StructProtoUtil.toValue(it.value))
                .build()
            },
          )
          .setResponse(response)
          .build(),
      )
      .build()
    is SmlConversation.AgentChangesSummaryChunk -> null // Not persisted
    is SmlConversation.SummaryChunk -> null // Not persisted: after a restart the full history is sent again
  }

/**
 * Stores the current name and the proposed names in order; fromProto below rebuilds them
 * positionally.
 */
private fun NameSuggestions.toProto(): BotHistoryEntry.Block.NameSuggestions =
  BotHistoryEntry.Block.NameSuggestions.newBuilder()
    .setCurrentName(currentName)
    .addAllProposedNames(proposedNames)
    .build()

/**
 * Reverses toProto: proposedNamesList becomes the proposed names in stored order.
 */
private fun BotHistoryEntry.Block.NameSuggestions.fromProto(): NameSuggestions =
  NameSuggestions(currentName, proposedNamesList)

/**
 * Only the FileChanges variant gets content. Any other variant produces a message with no oneof
 * set, which fromProto below maps to null and the loader drops.
 */
private fun IntegrateCodeBlockMetadata.toProto(): BotHistoryEntry.Block.IntegrateCodeBlockMetadata =
  BotHistoryEntry.Block.IntegrateCodeBlockMetadata.newBuilder()
    .apply {
      // Inside apply, this@toProto names the metadata being converted, while the plain receiver is
      // the proto builder.
      if (this@toProto is IntegrateCodeBlockMetadata.FileChanges) {
        setFileChanges(
          BotHistoryEntry.Block.FileChanges.newBuilder()
            .addAllFileChanges(
              this@toProto.fileChanges.map { fileChange ->
                BotHistoryEntry.Block.FileChange.newBuilder()
                  .setFilePath(fileChange.filePath)
                  .setNewText(fileChange.newText)
                  .setIndex(fileChange.index)
                  .build()
              },
            )
            .build(),
        )
      }
    }
    .build()

/**
 * hasFileChanges() is the only case recognized, so a message without file changes yields null.
 */
private fun BotHistoryEntry.Block.IntegrateCodeBlockMetadata.fromProto(): IntegrateCodeBlockMetadata? {
  return if (hasFileChanges()) {
    IntegrateCodeBlockMetadata.FileChanges(
      fileChanges = fileChanges.fileChangesList.map {
        // Each change keeps its path, new text and index, so changes are restored in stored list
        // order with their original indices.
        IntegrateCodeBlockMetadata.FileChange(it.filePath, it.newText, it.index)
      },
    )
  } else {
    null
  }
}

/**
 * All five topic fields are written; the fromProto below passes them back to Topic's constructor
 * positionally in the same order.
 */
private fun Topic.toProto(): BotHistoryEntry.Block.Topic {
  return BotHistoryEntry.Block.Topic.newBuilder()
    .setTopic(topic)
    .setUrl(url)
    .addAllKeywords(keywords)
    .setCaseSensitive(caseSensitive)
    .setWholeWord(wholeWord)
    .build()
}

/**
 * The dependency type is stored as its gradleName string rather than an enum.
 */
private fun DependencyInfo.toProto(): BotHistoryEntry.Block.Dependency {
  return BotHistoryEntry.Block.Dependency.newBuilder()
    .setCoordinate(coordinate)
    .setType(type.gradleName)
    .build()
}

/**
 * Arguments are positional, so their order must match Topic's constructor parameters.
 */
private fun BotHistoryEntry.Block.Topic.fromProto(): Topic {
  return Topic(topic, url, keywordsList, caseSensitive, wholeWord)
}

/**
 * single() throws if no DependencyType has the stored gradleName, or if more than one does,
 * aborting the whole code chunk.
 */
private fun BotHistoryEntry.Block.Dependency.fromProto(): DependencyInfo {
  return DependencyInfo(coordinate, DependencyType.values().single { it.gradleName == type })
}

/**
 * Each in-memory action maps to one proto value. MERGE_SUGGESTION is saved as COMMENT_CODE, and
 * MERGE_SUGGESTION_DOCS_ONLY as DOCUMENT_CODE.
 */
private fun CodeBlockAction.toProto(): BotHistoryEntry.Block.CodeBlock.CodeBlockAction {
  return when (this) {
    CodeBlockAction.APPLY_CHANGES -> BotHistoryEntry.Block.CodeBlock.CodeBlockAction.APPLY_CHANGES
    CodeBlockAction.ACCEPT_CHANGES -> BotHistoryEntry.Block.CodeBlock.CodeBlockAction.ACCEPT_CHANGES
    CodeBlockAction.INSERT_AT_CURSOR -> BotHistoryEntry.Block.CodeBlock.CodeBlockAction.INSERT_AT_CURSOR
    CodeBlockAction.NEW_FILE -> BotHistoryEntry.Block.CodeBlock.CodeBlockAction.NEW_FILE
    CodeBlockAction.SCRATCH_FILE -> BotHistoryEntry.Block.CodeBlock.CodeBlockAction.SCRATCH_FILE
    CodeBlockAction.INSERT_MANIFEST -> BotHistoryEntry.Block.CodeBlock.CodeBlockAction.INSERT_MANIFEST
    CodeBlockAction.INSERT_RESOURCES -> BotHistoryEntry.Block.CodeBlock.CodeBlockAction.INSERT_RESOURCES
    CodeBlockAction.ADD_DEPENDENCIES -> BotHistoryEntry.Block.CodeBlock.CodeBlockAction.ADD_DEPENDENCIES
    // On load, COMMENT_CODE maps back to MERGE_SUGGESTION, so this round trip is stable.
    CodeBlockAction.MERGE_SUGGESTION -> BotHistoryEntry.Block.CodeBlock.CodeBlockAction.COMMENT_CODE
    CodeBlockAction.MERGE_SUGGESTION_DOCS_ONLY -> BotHistoryEntry.Block.CodeBlock.CodeBlockAction.DOCUMENT_CODE
  }
}

/**
 * This mapping is many-to-one: two proto values both become MERGE_SUGGESTION.
 */
private fun BotHistoryEntry.Block.CodeBlock.CodeBlockAction.fromProto(): CodeBlockAction {
  return when (this) {
    // Unspecified and unrecognized actions throw rather than being skipped, failing the whole
    // CodeChunk.
    BotHistoryEntry.Block.CodeBlock.CodeBlockAction.CODE_BLOCK_ACTION_UNSPECIFIED -> error("Unrecognized code block action")
    BotHistoryEntry.Block.CodeBlock.CodeBlockAction.ACCEPT_CHANGES -> CodeBlockAction.ACCEPT_CHANGES
    BotHistoryEntry.Block.CodeBlock.CodeBlockAction.APPLY_CHANGES -> CodeBlockAction.APPLY_CHANGES
    BotHistoryEntry.Block.CodeBlock.CodeBlockAction.INSERT_AT_CURSOR -> CodeBlockAction.INSERT_AT_CURSOR
    BotHistoryEntry.Block.CodeBlock.CodeBlockAction.NEW_FILE -> CodeBlockAction.NEW_FILE
    BotHistoryEntry.Block.CodeBlock.CodeBlockAction.SCRATCH_FILE -> CodeBlockAction.SCRATCH_FILE
    BotHistoryEntry.Block.CodeBlock.CodeBlockAction.INSERT_MANIFEST -> CodeBlockAction.INSERT_MANIFEST
    BotHistoryEntry.Block.CodeBlock.CodeBlockAction.INSERT_RESOURCES -> CodeBlockAction.INSERT_RESOURCES
    BotHistoryEntry.Block.CodeBlock.CodeBlockAction.ADD_DEPENDENCIES -> CodeBlockAction.ADD_DEPENDENCIES
    // SIMPLIFY_CODE is accepted on load but never produced by toProto above.
    BotHistoryEntry.Block.CodeBlock.CodeBlockAction.SIMPLIFY_CODE,
    BotHistoryEntry.Block.CodeBlock.CodeBlockAction.COMMENT_CODE,
    -> CodeBlockAction.MERGE_SUGGESTION
    BotHistoryEntry.Block.CodeBlock.CodeBlockAction.DOCUMENT_CODE -> CodeBlockAction.MERGE_SUGGESTION_DOCS_ONLY
    BotHistoryEntry.Block.CodeBlock.CodeBlockAction.UNRECOGNIZED -> error("Unrecognized code block action")
  }
}

/**
 * A null fragment language is stored as UNKNOWN's string. The fromProto below turns that into
 * TEXT.
 */
private fun CodeFragment.toProto(): BotHistoryEntry.Block.CodeBlock.CodeFragment {
  return BotHistoryEntry.Block.CodeBlock.CodeFragment.newBuilder()
    .setMimeType(BotHistoryProto.historyEntryLanguageFrom(language).toString())
    .setType(type.toProto())
    .setText(text)
    .build()
}

/**
 * An unset mime string and an unmapped Language both leave mimeTypeFrom with null, so the fragment
 * defaults to MimeType.TEXT.
 */
private fun BotHistoryEntry.Block.CodeBlock.CodeFragment.fromProto(): CodeFragment {
  return CodeFragment(
    language = BotHistoryProto.mimeTypeFrom(
      mimeType.takeIf { hasMimeType() },
      language,
    ) ?: MimeType.TEXT,
    type = type.fromProto(),
    text = text,
  )
}

/**
 * Exhaustive over CodeFragmentType, so a new fragment type fails to compile until it is mapped
 * here and in fromProto.
 */
fun CodeFragmentType.toProto(): BotHistoryEntry.Block.CodeBlock.CodeFragmentType {
  return when (this) {
    CodeFragmentType.IMPORTS -> BotHistoryEntry.Block.CodeBlock.CodeFragmentType.IMPORTS
    CodeFragmentType.CLASS -> BotHistoryEntry.Block.CodeBlock.CodeFragmentType.CLASS
    CodeFragmentType.DECLARATION -> BotHistoryEntry.Block.CodeBlock.CodeFragmentType.DECLARATION
    CodeFragmentType.BLOCK -> BotHistoryEntry.Block.CodeBlock.CodeFragmentType.BLOCK
    CodeFragmentType.COMMENT -> BotHistoryEntry.Block.CodeBlock.CodeFragmentType.COMMENT
  }
}

/**
 * Unlike actions, fragment types map one-to-one in both directions.
 */
private fun BotHistoryEntry.Block.CodeBlock.CodeFragmentType.fromProto(): CodeFragmentType {
  return when (this) {
    // Unspecified or unrecognized fragment types throw, failing the enclosing CodeChunk load.
    BotHistoryEntry.Block.CodeBlock.CodeFragmentType.CODE_FRAGMENT_TYPE_UNSPECIFIED,
    BotHistoryEntry.Block.CodeBlock.CodeFragmentType.UNRECOGNIZED,
    -> error("Unknown code fragment type encountered")
    BotHistoryEntry.Block.CodeBlock.CodeFragmentType.IMPORTS,
    -> CodeFragmentType.IMPORTS
    BotHistoryEntry.Block.CodeBlock.CodeFragmentType.CLASS,
    -> CodeFragmentType.CLASS
    BotHistoryEntry.Block.CodeBlock.CodeFragmentType.DECLARATION,
    -> CodeFragmentType.DECLARATION
    BotHistoryEntry.Block.CodeBlock.CodeFragmentType.BLOCK,
    -> CodeFragmentType.BLOCK
    BotHistoryEntry.Block.CodeBlock.CodeFragmentType.COMMENT,
    -> CodeFragmentType.COMMENT
  }
}

/**
 * Required extra-data keys are read with !!. runCatching turns a missing key, a bad number or a
 * bad enum name into null, and the trailing elvis replaces any null with Generic("Unknown error").
 * Example: a NETWORK block with Title but no CauseMessage throws inside runCatching and loads as
 * Generic("Unknown error").
 */
fun BotHistoryEntry.Block.ErrorBlock.fromProto(): ModelError {
  return when (type) {
    // Title and CauseMessage must both be present, matching the keys toProtoExtraData writes for
    // Network.
    ErrorType.NETWORK -> runCatching {
      ModelError.Network(extraDataMap["Title"]!!, extraDataMap["CauseMessage"]!!)
    }.getOrNull()
    ErrorType.UNAUTHENTICATED -> ModelError.Unauthenticated
    // toProtoExtraData writes a null cause as an empty string, so an empty string here becomes
    // null again.
    ErrorType.GENERIC -> runCatching {
      val cause = extraDataMap["CauseMessage"]!!
      ModelError.Generic(if (cause.isNotEmpty()) cause else null)
    }.getOrNull()
    // A missing cap becomes null without failing. A non-numeric value throws
    // NumberFormatException, which falls through to the generic error.
    ErrorType.CLIENT_SIDE_RATE_LIMIT -> runCatching {
      ModelError.ClientSideRateLimit(extraDataMap["ClientSideRateLimitCap"]?.toInt())
    }.getOrNull()
    // Only the cause is read, defaulting to an empty string; the stored Title is ignored.
    ErrorType.SERVER_SIDE_RATE_LIMIT -> runCatching {
      ModelError.ServerSideRateLimit(extraDataMap["CauseMessage"] ?: "")
    }.getOrNull()
    // The severity must exactly match a Severity constant name, as written by severity.name on
    // save; any other string fails valueOf.
    ErrorType.SLASH_COMMAND -> runCatching {
      ModelError.SlashCommandError(
        extraDataMap["CauseMessage"]!!,
        ModelError.Severity.valueOf(extraDataMap["Severity"]!!),
      )
    }.getOrNull()
    // These singleton errors ignore any stored extra data.
    ErrorType.GEO_BLOCK -> ModelError.PermissionDenied
    // Both Title and CauseMessage are required, as for Network.
    ErrorType.WARNING -> runCatching {
      ModelError.Warning(extraDataMap["Title"]!!, extraDataMap["CauseMessage"]!!)
    }.getOrNull()
    // Actions are stored joined with commas. Example: ["Retry","Help"] is saved as "Retry,Help"
    // and split back into two actions. An empty list saves as "" and loads as a single empty
    // string, and an action containing a comma splits into several.
    ErrorType.ERROR -> runCatching {
      ModelError.Error(
        extraDataMap["Title"]!!,
        extraDataMap["CauseMessage"]!!,
        extraDataMap["Actions"]!!.split(","),
      )
    }.getOrNull()

    // The delay is parsed with toLong(), so a missing or non-numeric value makes the whole error
    // fall back to Generic("Unknown error").
    ErrorType.REAPPEARING_ERROR -> runCatching {
      ModelError.ReappearingError(
        extraDataMap["Title"]!!,
        extraDataMap["CauseMessage"]!!,
        extraDataMap["Actions"]!!.split(","),
        extraDataMap["ReappearDelayMinutes"]!!.toLong(),
      )
    }.getOrNull()

    // Both Title and CauseMessage are required.
    ErrorType.CITATION_BLOCKING_ERROR -> runCatching {
      ModelError.CitationBlockingError(extraDataMap["Title"]!!, extraDataMap["CauseMessage"]!!)
    }.getOrNull()

    // Unknown or absent types skip parsing and reach the Generic fallback directly.
    ErrorType.UNRECOGNIZED -> null
    null -> null
  } ?: ModelError.Generic("Unknown error")
}

/**
 * Exhaustive over ModelError, so a new error subtype fails to compile until it gets a type here
 * and extra data below.
 */
private fun ModelError.toProtoErrorType(): ErrorType {
  return when (this) {
    is ModelError.CitationBlockingError -> ErrorType.CITATION_BLOCKING_ERROR
    is ModelError.Error -> ErrorType.ERROR
    is ModelError.Generic -> ErrorType.GENERIC
    is ModelError.Network -> ErrorType.NETWORK
    // PermissionDenied is stored as GEO_BLOCK, and GEO_BLOCK loads back as PermissionDenied.
    ModelError.PermissionDenied -> ErrorType.GEO_BLOCK
    is ModelError.ReappearingError -> ErrorType.REAPPEARING_ERROR
    ModelError.Unauthenticated -> ErrorType.UNAUTHENTICATED
    is ModelError.ClientSideRateLimit -> ErrorType.CLIENT_SIDE_RATE_LIMIT
    is ModelError.ServerSideRateLimit -> ErrorType.SERVER_SIDE_RATE_LIMIT
    is ModelError.SlashCommandError -> ErrorType.SLASH_COMMAND
    is ModelError.Warning -> ErrorType.WARNING
  }
}

/**
 * The keys written here must match those read in ErrorBlock.fromProto; a renamed key makes the
 * load fall back to Generic("Unknown error"). A ClientSideRateLimit with a null cap writes an
 * empty map, which loads back as a null cap.
 */
private fun ModelError.toProtoExtraData(): Map<String, String> = when (this) {
  is ModelError.CitationBlockingError -> mapOf("Title" to title, "CauseMessage" to message)
  is ModelError.Error -> mapOf("Title" to title, "CauseMessage" to message, "Actions" to actions.joinToString(","))
  is ModelError.Generic -> mapOf("CauseMessage" to (causeMessage ?: ""))
  is ModelError.Network -> mapOf("Title" to title, "CauseMessage" to message)
  // Title and message are written for these singletons, but the loader ignores them.
  ModelError.PermissionDenied,
  ModelError.Unauthenticated,
  -> mapOf("Title" to title, "CauseMessage" to message)
  is ModelError.ServerSideRateLimit -> mapOf("Title" to title, "CauseMessage" to message)
  is ModelError.ClientSideRateLimit -> cap?.let { mapOf("ClientSideRateLimitCap" to it.toString()) }
    ?: emptyMap()
  is ModelError.ReappearingError -> mapOf(
    "Title" to title,
    "CauseMessage" to message,
    "Actions" to actions.joinToString(","),
    "ReappearDelayMinutes" to reappearDelayMinutes.toString(),
  )
  is ModelError.SlashCommandError -> mapOf("CauseMessage" to message, "Severity" to severity.name)
  is ModelError.Warning -> mapOf("Title" to title, "CauseMessage" to message)
}

/**
 * Converts a stored start/end pair into an IntelliJ TextRange for citations.
 */
private fun BotHistoryEntry.Block.Range.toTextRange() =
  com.intellij.openapi.util.TextRange(startIndex, endIndex)

/**
 * A null range is stored as 0..0, and on load that becomes TextRange(0, 0) rather than null.
 */
private fun com.intellij.openapi.util.TextRange?.toRange() =
  BotHistoryEntry.Block.Range.newBuilder()
    .setStartIndex(this?.startOffset ?: 0)
    .setEndIndex(this?.endOffset ?: 0)
    .build()

// Stand-in for the IDE's LLM API Model (com.android.tools.idea.studiobot): a language model answering prompts as a flow
// of Content. Its ModelConfig is the project's own (003).
package com.android.tools.idea.studiobot

import com.android.tools.idea.studiobot.mimetype.fromMarkdownLanguageName
import com.android.tools.idea.studiobot.prompts.FileWithSelection
import com.android.tools.idea.studiobot.prompts.Prompt
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.toList

interface Model {
  fun config(): ModelConfig

  fun generateContent(prompt: Prompt, config: GenerationConfig = GenerationConfig()): Flow<Content>

  /** The same answer; [streamResults] false asks for it whole (the stand-in streams either way). */
  fun generateContent(prompt: Prompt, config: GenerationConfig, streamResults: Boolean): Flow<Content> =
    generateContent(prompt, config)

  /** Code for [userQuery]; by default the answer to a prompt holding the history, the file and the query. */
  suspend fun generateCode(
    userQuery: String,
    fileContext: FileWithSelection?,
    language: String,
    config: GenerationConfig,
    history: Prompt?,
    legacyClientSidePrompt: Prompt? = null,
    isTransformUseCase: Boolean = false,
  ): List<Content> {
    val chunks = listOfNotNull(
      fileContext?.let { Prompt.CodeChunk(it.fileContext, MimeType.fromMarkdownLanguageName(language)) },
      Prompt.TextChunk(userQuery),
    )
    val messages = (legacyClientSidePrompt ?: history)?.messages.orEmpty() + Prompt.UserMessage(chunks)
    return generateContent(Prompt(messages), config).toList()
  }
}

/** Whether the model takes images (any blob type) besides text. */
fun Model.isMultiModal(): Boolean = config().supportedBlobTypes.isNotEmpty()

/** The same, for callers that pass the model. */
@JvmName("isMultiModalModel")
fun isMultiModal(model: Model): Boolean = model.isMultiModal()

// Stand-in for the IDE's LLM API prompt builder implementation (com.android.tools.idea.studiobot.prompts.impl): keeps
// the messages in the order they are added.
package com.android.tools.idea.studiobot.prompts.impl

import com.android.tools.idea.studiobot.AiExcludeException
import com.android.tools.idea.studiobot.AiExcludeService
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.PromptBuilder
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

open class PromptBuilderImpl(val project: Project?) : PromptBuilder {
  private val messages = mutableListOf<Prompt.Message>()
  private val functions = mutableListOf<Prompt.Function>()
  private var functionCallingMode = Prompt.FunctionCallingMode.AUTO
  private var metadata: Prompt.PromptMetadata? = null

  private open class Chunks : PromptBuilder.MessageBuilder {
    val chunks = mutableListOf<Prompt.Chunk>()

    override fun text(text: String, filesUsed: Collection<VirtualFile>, thoughtSignature: String?, source: Any?) {
      chunks += Prompt.TextChunk(text, filesUsed, thoughtSignature, source)
    }

    override fun code(code: String, language: MimeType?, filesUsed: Collection<VirtualFile>, thoughtSignature: String?, source: Any?) {
      chunks += Prompt.CodeChunk(code, language, filesUsed, thoughtSignature, source)
    }

    override fun blob(bytes: ByteArray, mimeType: MimeType, filesUsed: Collection<VirtualFile>, data: Map<String, Any>, source: Any?) {
      chunks += Prompt.BlobChunk(bytes, mimeType, filesUsed, data, source)
    }
  }

  private fun chunks(builder: PromptBuilder.MessageBuilder.() -> Unit) = Chunks().apply(builder).chunks.toList()

  override fun systemMessage(builder: PromptBuilder.MessageBuilder.() -> Unit) {
    messages += Prompt.SystemMessage(chunks(builder))
  }

  override fun userMessage(builder: PromptBuilder.MessageBuilder.() -> Unit) {
    messages += Prompt.UserMessage(chunks(builder))
  }

  override fun modelMessage(builder: PromptBuilder.MessageBuilder.() -> Unit) {
    messages += Prompt.ModelMessage(chunks(builder))
  }

  override fun memoryMessage(builder: PromptBuilder.MessageBuilder.() -> Unit) {
    messages += Prompt.MemoryMessage(chunks(builder))
  }

  override fun ruleMessage(builder: PromptBuilder.MessageBuilder.() -> Unit) {
    messages += Prompt.RuleMessage(chunks(builder))
  }

  override fun context(builder: PromptBuilder.ContextBuilder.() -> Unit) {
    val files = mutableListOf<Prompt.ContextFile>()
    val remoteContexts = mutableListOf<Prompt.RemoteContext>()
    val chunks = object : Chunks(), PromptBuilder.ContextBuilder {
      override fun file(file: Prompt.ContextFile) {
        files += file
      }

      override fun remoteContext(context: Prompt.RemoteContext) {
        remoteContexts += context
      }
    }.apply(builder).chunks
    val excluded = project?.let { p ->
      val service = runCatching { AiExcludeService.getInstance(p) }.getOrNull() ?: return@let emptyList()
      files.map { it.virtualFile }.filter { service.isFileExcluded(it) }
    }.orEmpty()
    if (excluded.isNotEmpty()) throw AiExcludeException(excluded)
    if (files.isNotEmpty() || chunks.isNotEmpty() || remoteContexts.isNotEmpty()) {
      messages += Prompt.ContextMessage(files, chunks.toList(), remoteContexts)
    }
  }

  override fun functionCall(name: String, args: Map<String, Any>, thoughtSignature: String?, source: Any?) {
    messages += Prompt.FunctionCallMessage(name, args, thoughtSignature, source)
  }

  override fun functionResponse(name: String, response: String, source: Any?) {
    messages += Prompt.FunctionResponseMessage(name, response, source)
  }

  override fun functions(builder: PromptBuilder.FunctionsBuilder.() -> Unit) {
    object : PromptBuilder.FunctionsBuilder {
      override fun functions(functions: List<Prompt.Function>) {
        this@PromptBuilderImpl.functions += functions
      }

      override var mode: Prompt.FunctionCallingMode
        get() = functionCallingMode
        set(value) {
          functionCallingMode = value
        }
    }.builder()
  }

  override fun metadata(builder: PromptBuilder.MetadataBuilder.() -> Unit) {
    object : PromptBuilder.MetadataBuilder {
      override fun metadata(metadata: Prompt.PromptMetadata) {
        this@PromptBuilderImpl.metadata = metadata
      }
    }.builder()
  }

  override fun functionCallingMode(mode: Prompt.FunctionCallingMode) {
    functionCallingMode = mode
  }

  override fun addAllFunctions(functions: List<Prompt.Function>) {
    this.functions += functions
  }

  override fun addAll(prompt: Prompt) {
    messages += prompt.messages
    functions += prompt.functions
    functionCallingMode = prompt.functionCallingMode
    prompt.promptMetadata?.let { metadata = it }
  }

  override fun build(): Prompt = Prompt(messages.toList(), functions.toList(), functionCallingMode, metadata)
}

// Stand-in for the IDE's LLM API prompt builder (com.android.tools.idea.studiobot.prompts.PromptBuilder): adds messages
// of each kind, context files, functions and metadata, then builds the Prompt.
package com.android.tools.idea.studiobot.prompts

import com.android.tools.idea.studiobot.MimeType
import com.intellij.openapi.vfs.VirtualFile

interface PromptBuilder {
  /** Builds one message's chunks. */
  interface MessageBuilder {
    fun text(text: String, filesUsed: Collection<VirtualFile> = emptyList(), thoughtSignature: String? = null, source: Any? = null)
    fun code(code: String, language: MimeType?, filesUsed: Collection<VirtualFile>, thoughtSignature: String? = null, source: Any? = null)
    fun blob(bytes: ByteArray, mimeType: MimeType, filesUsed: Collection<VirtualFile> = emptyList(), data: Map<String, Any> = emptyMap(), source: Any? = null)

    /** Marks the message as about the editor's selection in [file] (of [language]): the file is one it uses. */
    fun selection(file: VirtualFile, language: MimeType) = text("", listOf(file))
  }

  /** Builds a context message: its text, code and blob chunks, and its files. */
  interface ContextBuilder : MessageBuilder {
    fun file(file: Prompt.ContextFile)
    fun file(file: VirtualFile) = file(Prompt.ContextFile(file))
    fun files(files: List<Prompt.ContextFile>) = files.forEach { file(it) }

    /** Adds [file] with what it is for the model ([description]). */
    fun virtualFile(file: VirtualFile, description: String?, attachedByUser: Boolean, textRange: Any?, includeContents: Boolean) =
      file(Prompt.ContextFile(file, null, attachedByUser, textRange, includeContents, null, description))

    /** Names [context] for the model's service, which resolves it. */
    fun remoteContext(context: Prompt.RemoteContext)
    fun remoteContexts(contexts: List<Prompt.RemoteContext>) = contexts.forEach { remoteContext(it) }
  }

  interface FunctionsBuilder {
    fun functions(functions: List<Prompt.Function>)
    /** How the model may call the functions. */
    var mode: Prompt.FunctionCallingMode
  }

  interface MetadataBuilder {
    fun metadata(metadata: Prompt.PromptMetadata)
  }

  fun systemMessage(builder: MessageBuilder.() -> Unit)
  fun userMessage(builder: MessageBuilder.() -> Unit)
  fun modelMessage(builder: MessageBuilder.() -> Unit)
  fun memoryMessage(builder: MessageBuilder.() -> Unit)
  fun ruleMessage(builder: MessageBuilder.() -> Unit)
  fun context(builder: ContextBuilder.() -> Unit)
  fun functionCall(name: String, args: Map<String, Any>, thoughtSignature: String? = null, source: Any? = null)
  fun functionResponse(name: String, response: String, source: Any? = null)
  fun functions(builder: FunctionsBuilder.() -> Unit)
  fun metadata(builder: MetadataBuilder.() -> Unit)
  fun functionCallingMode(mode: Prompt.FunctionCallingMode)

  fun addAllFunctions(functions: List<Prompt.Function>)

  /** Adds all messages, functions and metadata of [prompt]. */
  fun addAll(prompt: Prompt)

  fun build(): Prompt
}

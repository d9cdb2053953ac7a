// Stand-in for the IDE's LLM API prompt (com.android.tools.idea.studiobot.prompts.Prompt): the messages, the functions
// offered to the model and how it may call them.
package com.android.tools.idea.studiobot.prompts

import com.android.tools.idea.studiobot.MimeType
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile

data class Prompt(
  val messages: List<Message>,
  val functions: List<Function> = emptyList(),
  val functionCallingMode: FunctionCallingMode = FunctionCallingMode.AUTO,
  val promptMetadata: PromptMetadata? = null,
  /** The prompt's size in tokens as the model's service counted it; 0 when not counted. */
  val tokens: Long = 0,
) {
  /** Where a message or chunk came from (for example the conversation item it was built from). */
  sealed interface Chunk {
    val filesUsed: Collection<VirtualFile>
    val source: Any?
  }

  data class TextChunk(
    val text: String,
    override val filesUsed: Collection<VirtualFile> = emptyList(),
    val thoughtSignature: String? = null,
    override val source: Any? = null,
  ) : Chunk

  data class CodeChunk(
    val text: String,
    val language: MimeType? = null,
    override val filesUsed: Collection<VirtualFile> = emptyList(),
    val thoughtSignature: String? = null,
    override val source: Any? = null,
  ) : Chunk

  class BlobChunk(
    val data: ByteArray,
    val mimeType: MimeType,
    override val filesUsed: Collection<VirtualFile> = emptyList(),
    val extraData: Map<String, Any>? = null,
    override val source: Any? = null,
  ) : Chunk

  sealed interface Message {
    val source: Any? get() = null

    /** The message's chunks (none for function calls and responses). */
    val chunks: List<Chunk> get() = emptyList()

    /** The text chunk class, under the name some callers give it. */
    typealias TextChunk = Prompt.TextChunk
  }

  /** A message made of chunks. */
  sealed interface ChunkedMessage : Message {
    override val chunks: List<Chunk>
  }

  data class SystemMessage(override val chunks: List<Chunk>) : ChunkedMessage

  data class UserMessage(override val chunks: List<Chunk>) : ChunkedMessage

  data class ModelMessage(override val chunks: List<Chunk>) : ChunkedMessage

  data class MemoryMessage(override val chunks: List<Chunk>) : ChunkedMessage

  data class RuleMessage(override val chunks: List<Chunk>) : ChunkedMessage

  data class ContextMessage(
    val files: List<ContextFile>,
    override val chunks: List<Chunk> = emptyList(),
    val remoteContexts: List<RemoteContext> = emptyList(),
  ) : Message

  data class FunctionCallMessage(
    val name: String,
    val args: Map<String, Any>,
    val thoughtSignature: String? = null,
    override val source: Any? = null,
  ) : Message

  data class FunctionResponseMessage(
    val name: String,
    val response: String,
    override val source: Any? = null,
  ) : Message

  /** A file given as context: its text as read now, or [directText] when given. */
  data class ContextFile(
    val file: VirtualFile,
    val directText: String? = null,
    val attachedByUser: Boolean = false,
    val textRange: Any? = null,
    val includeContents: Boolean = true,
    val selection: TextRange? = null,
    val description: String? = null,
    /** The file open in the editor: the one given with its selection or caret. */
    val isCurrentFile: Boolean = selection != null,
  ) {
    val virtualFile: VirtualFile get() = file
  }

  /** Context that the model's service holds and resolves by its [id] (e.g. a document or a repository). */
  data class RemoteContext(val id: String, val metadata: Map<String, String> = emptyMap())

  data class PromptMetadata(val project: Project?, val metadataId: String? = null) {
    /** The IDE project the prompt was made in. */
    val ideProject: Project? get() = project
  }

  enum class FunctionCallingMode { AUTO, ANY, NONE }

  data class Function(val name: String, val description: String, val parameters: List<FunctionParameter> = emptyList())

  data class FunctionParameter(
    val name: String,
    val type: FunctionParameterType,
    val description: String = "",
    val required: Boolean = true,
  )

  sealed class FunctionParameterType {
    data object String : FunctionParameterType()
    data object Number : FunctionParameterType()
    data object Integer : FunctionParameterType()
    data object Boolean : FunctionParameterType()
    data class Object(val properties: Map<kotlin.String, FunctionParameterType>, val required: kotlin.collections.List<kotlin.String> = emptyList()) :
      FunctionParameterType()
    data class List(val elementType: FunctionParameterType) : FunctionParameterType()
    data class Enum(val type: FunctionParameterType, val values: kotlin.collections.List<kotlin.String>) : FunctionParameterType()
  }
}

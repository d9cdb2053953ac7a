package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.runtime.State
import com.android.studio.ml.bot.ui.compose.LoadablePainter
import com.android.studio.ml.util.ReferenceIcon
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.mimetype.fromExtension
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Path
import kotlin.io.path.exists
import kotlin.io.path.extension
import kotlin.io.path.isRegularFile
import kotlin.io.path.name

/**
 * Attachment entity to be sent with the chat prompt.
 */
sealed interface Attachment {
  val id: String

  /**
   * An image attachment backed by an existing file; its id is the file's absolute path.
   */
  data class Image internal constructor(
    override val path: Path,
    override val painter: State<LoadablePainter>,
  ) : Attachment, ImageAttachment {
    /** An image a context provider gives, with its painter as loaded now. */
    constructor(path: Path, painter: kotlinx.coroutines.flow.StateFlow<LoadablePainter>) :
      this(path, androidx.compose.runtime.mutableStateOf(painter.value))

    /**
     * Property initializers and the init block run in declaration order, so an unsupported
     * extension fails here before the file checks below.
     */
    override val mimeType: MimeType =
      ImageAttachment.SupportedImageTypes.mimeTypeForExtensionOrNull(
        path.extension) ?: error("Unsupported file for image attachments: ${path.name}")
    /**
     * Resolved against the working directory, so a relative and an absolute path to the same file
     * give the same id.
     */
    override val id: String = path.toAbsolutePath().toString()

    init {
      // check throws IllegalStateException, so a directory or missing path fails at construction.
      check(path.isRegularFile()) { "Only use files for attachments" }
      check(path.exists()) { "Path points to a non-existent file" }
    }

    // Compares the painter by its type and current value rather than by the State instance.
    override fun equals(other: Any?): Boolean {
      if (this === other) return true
      if (javaClass != other?.javaClass) return false
      other as Image
      if (path != other.path) return false
      if (painter.javaClass != other.painter.javaClass) return false
      if (painter.value != other.painter.value) return false
      if (mimeType != other.mimeType) return false
      if (id != other.id) return false
      return true
    }

    /**
     * Hashes the painter's current value to match equals, so the hash changes whenever that State
     * updates.
     */
    override fun hashCode(): Int {
      var result = path.hashCode()
      result = 31 * result + painter.value.hashCode()
      result = 31 * result + mimeType.hashCode()
      result = 31 * result + id.hashCode()
      return result
    }
  }

  /**
   * An image attachment held in memory with an already loaded painter.
   */
  data class InMemoryImage internal constructor(
    override val id: String,
    override val path: Path,
    override val mimeType: MimeType,
    override val painter: State<LoadablePainter.Loaded>,
  ) : Attachment, ImageAttachment {
    // Compares the painter by its type and current value rather than by the State instance.
    override fun equals(other: Any?): Boolean {
      if (this === other) return true
      if (javaClass != other?.javaClass) return false
      other as InMemoryImage
      if (id != other.id) return false
      if (path != other.path) return false
      if (mimeType != other.mimeType) return false
      if (painter.javaClass != other.painter.javaClass) return false
      if (painter.value != other.painter.value) return false
      return true
    }

    /**
     * As in Image, the hash follows the current painter value.
     */
    override fun hashCode(): Int {
      var result = id.hashCode()
      result = 31 * result + path.hashCode()
      result = 31 * result + mimeType.hashCode()
      result = 31 * result + painter.value.hashCode()
      return result
    }
  }

  /** A project text file in the context drawer; [relativePath] (from the project's folder) is what it shows. */
  data class TextFile(
    override val path: Path,
    val isFileFromContext: Boolean,
    val relativePath: String,
    override val moduleName: String? = null,
    override val icon: ReferenceIcon? = null,
    /** Which file a context provider gave: the one open in the editor, the project's AGENTS.md, a recently edited one. */
    val isCurrentFile: Boolean = false,
    val isAgentsMdFile: Boolean = false,
    val isRecentFile: Boolean = false,
  ) : ContextDrawerAttachment, LocalFileAttachment {
    /** A file a context provider gives: [contentPath] is its path in the project; [checked] if the user attached it. */
    constructor(path: Path, checked: Boolean, contentPath: String, isCurrentFile: Boolean = false, isAgentsMd: Boolean = false) :
      this(path, checked, contentPath, isCurrentFile = isCurrentFile, isAgentsMdFile = isAgentsMd)

    override val id: String = path.toAbsolutePath().toString()
    override val attachedByUser: Boolean get() = isFileFromContext
    override val displayName: String get() = path.name
    override val details: String get() = relativePath
    override val isSticky: Boolean get() = false
    override val mimeType: MimeType = MimeType.fromExtension(path.extension) ?: MimeType.TEXT
  }

  /** Text that a context provider gives for the prompt, with the project files it was taken from. */
  data class Text(val text: String, val filesUsed: Collection<VirtualFile> = emptyList()) : Attachment {
    override val id: String = "text:" + text.hashCode()
  }

  /** A rule that a context provider gives: an instruction the model follows for every query. */
  data class Rule(val text: String) : Attachment {
    override val id: String = "rule:" + text.hashCode()
  }

  /** A project folder in the context drawer, sent as the [textFileAttachments] found in it. */
  data class Folder(
    override val path: Path,
    val isFileFromContext: Boolean,
    val relativePath: String,
    override val moduleName: String? = null,
    override val icon: ReferenceIcon? = null,
    val textFileAttachments: List<TextFile> = emptyList(),
  ) : ContextDrawerAttachment, LocalFileAttachment {
    override val id: String = path.toAbsolutePath().toString()
    override val attachedByUser: Boolean get() = isFileFromContext
    override val displayName: String get() = path.name
    override val details: String get() = relativePath
    override val isSticky: Boolean get() = false
    override val mimeType: MimeType get() = MimeType.UNKNOWN
  }

  /** Context held by a remote service, named by its [id] (the service resolves it). */
  data class RemoteContextAttachment(
    override val id: String,
    override val attachedByUser: Boolean,
    override val displayName: String,
    override val details: String?,
    override val icon: ReferenceIcon?,
    override val moduleName: String? = null,
    val metadata: Map<String, String> = emptyMap(),
  ) : ContextDrawerAttachment {
    override val isSticky: Boolean get() = false
  }

  /** A terminal's output, named by its [id]. */
  data class Terminal(
    override val id: String,
    override val attachedByUser: Boolean,
    override val displayName: String,
    override val details: String?,
    override val icon: ReferenceIcon?,
  ) : ContextDrawerAttachment {
    override val moduleName: String? get() = null
    override val isSticky: Boolean get() = false
  }

  /** The text selected in an editor, [text], of the file at [path]. */
  data class CodeSelection(
    val path: Path,
    val text: String,
    override val displayName: String,
    override val attachedByUser: Boolean = true,
  ) : ContextDrawerAttachment {
    override val id: String = "${path.toAbsolutePath()}:${text.hashCode()}"
    override val details: String get() = path.toString()
    override val moduleName: String? get() = null
    override val icon: ReferenceIcon? get() = null
    override val isSticky: Boolean get() = false
  }
}

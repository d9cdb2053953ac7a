package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.runtime.State
import com.android.studio.ml.bot.ui.compose.LoadablePainter
import com.android.tools.idea.studiobot.MimeType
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
}

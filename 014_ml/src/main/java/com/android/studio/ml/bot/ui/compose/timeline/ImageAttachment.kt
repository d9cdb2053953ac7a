package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.runtime.State
import com.android.studio.ml.bot.ui.compose.LoadablePainter
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.mimetype.base

sealed interface ImageAttachment : LocalFileAttachment {
  val painter: State<LoadablePainter>

  object SupportedImageTypes {
    /** The file extensions of the supported types. */
    val extensions: List<String>
      get() = extensionsByMimeType.values.flatten()

    val mimeTypes: Set<MimeType> =
      setOf(
        MimeType.PNG,
        MimeType.JPEG,
      )

    // These two maps must agree with mimeTypes and with each other; a new supported type needs
    // entries in all three.
    private val extensionsByMimeType: Map<MimeType, List<String>> =
      mapOf(
        MimeType.JPEG to listOf("jpg", "jpeg"),
        MimeType.PNG to listOf("png"),
      )

    private val mimeTypesByExtension: Map<String, MimeType> =
      mapOf("jpg" to MimeType.JPEG, "jpeg" to MimeType.JPEG, "png" to MimeType.PNG)

    /**
     * Returns whether the given MIME type corresponds to a supported image type, ignoring MIME type
     * parameters.
     */
    fun isSupportedImageMimeType(mimeType: MimeType): Boolean {
      // Comparing the base type lets a MIME type that carries parameters still match the
      // parameterless entries in mimeTypes.
      return mimeTypes.contains(mimeType.base)
    }

    /**
     * Gets the supported image file extensions for the given MIME type, ignoring MIME type
     * parameters. Returns null if given MIME type is not one of the supported image MIME types.
     */
    fun extensionsForMimeTypeOrNull(mimeType: MimeType): List<String>? {
      return extensionsByMimeType[mimeType.base]
    }

    /** Gets the supported MIME type for the given image file extension, if any. */
    fun mimeTypeForExtensionOrNull(extension: String): MimeType? {
      // Case and one leading dot are ignored, so ".JPG" and "jpg" both give JPEG, but "..png"
      // keeps a dot and gives null.
      return mimeTypesByExtension[extension.lowercase().removePrefix(".")]
    }

    /** Returns whether the given file extension is one of the supported file extensions. */
    fun isSupportedImageFileExtension(extension: String): Boolean {
      return mimeTypeForExtensionOrNull(extension) != null
    }
  }
}

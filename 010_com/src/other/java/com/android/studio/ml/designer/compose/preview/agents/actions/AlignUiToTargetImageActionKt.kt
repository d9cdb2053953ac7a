/*
 * Opens a file chooser limited to the supported image extensions and returns the chosen file's
 * bytes, with its MIME type, as a Blob.
 */
package com.android.studio.ml.designer.compose.preview.agents.actions

import com.android.studio.ml.bot.ui.compose.timeline.ImageAttachment
import com.android.studio.ml.bot.ui.compose.timeline.getImageFileChooserDescriptor
import com.android.studio.ml.util.Blob
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.mimetype.forVirtualFile
import com.intellij.openapi.fileChooser.FileChooser
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

internal fun defaultImagePicker(project: Project): Blob? {
  val file: VirtualFile? = FileChooser.chooseFile(getImageFileChooserDescriptor(ImageAttachment.SupportedImageTypes.extensions), project, null)
  return file?.let {
    // When no MIME type is found, the whole function returns null, just as it does when no file is
    // chosen.
    val mimeType = MimeType.forVirtualFile(project, it) ?: return null
    Blob(it.contentsToByteArray(), mimeType)
  }
}

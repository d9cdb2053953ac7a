// Stand-in for the IDE's LLM API MimeTypeAugmenter: adds attributes to a mime type from the file (or source text) it
// describes; the plug-in implements it (AndroidMimeTypeAugmenter).
package com.android.tools.idea.studiobot.mimetype

import com.intellij.openapi.vfs.VirtualFile

interface MimeTypeAugmenter {
  fun augment(type: MimeType, virtualFile: VirtualFile?, source: CharSequence?): MimeType
}

package com.android.studio.ml.bot.parse

import com.android.studio.ml.AndroidPluginServices
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.mimetype.MimeTypeAugmenter
import com.android.tools.idea.studiobot.mimetype.base
import com.android.tools.idea.studiobot.mimetype.withAttribute
import com.intellij.openapi.vfs.VirtualFile

/** An augmenter that guesses the Android resource type of XML files */
class AndroidMimeTypeAugmenter : MimeTypeAugmenter {

  // Provides mime-type attributes relevant to Android resources
  override fun augment(type: MimeType, virtualFile: VirtualFile?, source: CharSequence?): MimeType {
    // For non-XML files, return the original mime type
    if (type.base != MimeType.XML) return type

    // The manifest gets its own role
    if (virtualFile?.name == "AndroidManifest.xml") {
      // Returns early, so no folder type is looked up for the manifest.
      return type.withAttribute("role", "manifest").withAttribute("rootTag", "manifest")
    }

    // From this point we know this is either an xml file with no file associated
    // (e.g. pasted xml), or a file that is an xml file.

    // Basic attributes for the generic xml file
    val xml = source.toString()
    // A null source becomes the string "null" here, so the tag comes from that text.
    val tag = xml.firstTag()

    // The file's resource folder is tried first. The XML content is the fallback for pasted text
    // or an unresolved file.
    var folderType =
      virtualFile?.let { AndroidPluginServices.current()?.getResourceFolderType(it) } // non null if the file is associated with a resource folder type
    if (folderType == null) { // pasted xml or file has an invalid associated folderType
      folderType = AndroidPluginServices.current()?.getResourceFolderType(xml) // layout, animator, menu etc.
    }

    with(type) {
      // Role is "resource" when a folder type was found or the root tag is "resources".
      return withAttribute("folderType", folderType)
        .withAttribute("role", if (folderType == null && tag != "resources") null else "resource")
        .withAttribute("rootTag", tag)
    }
  }
}

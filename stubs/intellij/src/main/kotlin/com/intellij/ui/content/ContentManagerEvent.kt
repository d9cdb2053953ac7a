// Stand-in for the IntelliJ Platform's com.intellij.ui.content.ContentManagerEvent.
package com.intellij.ui.content

import java.util.EventObject

/** [content] was selected ([operation] add) or deselected (remove) in the content manager [source]. */
class ContentManagerEvent(source: Any, val content: Content, val index: Int, val operation: ContentOperation) : EventObject(source) {
  enum class ContentOperation { add, remove, undefined }
}

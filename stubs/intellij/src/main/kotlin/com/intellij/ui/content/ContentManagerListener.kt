// Stand-in for the IntelliJ Platform's com.intellij.ui.content.ContentManagerListener.
package com.intellij.ui.content

import java.util.EventListener

/** Told of a content manager's selection changes. */
interface ContentManagerListener : EventListener {
  fun selectionChanged(event: ContentManagerEvent) {}
}

// Stand-in for the IntelliJ Platform's com.intellij.build.events.FileMessageEvent: a build message about a place in a file.
package com.intellij.build.events

import com.intellij.build.FilePosition

interface FileMessageEvent : MessageEvent {
  val filePosition: FilePosition
}

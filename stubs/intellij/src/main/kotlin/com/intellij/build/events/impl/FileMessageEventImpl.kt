// Stand-in for the IntelliJ Platform's com.intellij.build.events.impl.FileMessageEventImpl.
package com.intellij.build.events.impl

import com.intellij.build.FilePosition
import com.intellij.build.events.FileMessageEvent
import com.intellij.build.events.MessageEvent

class FileMessageEventImpl(parentId: Any?, kind: MessageEvent.Kind, group: String, message: String, description: String?,
                           override val filePosition: FilePosition) : MessageEventImpl(parentId, kind, group, message, description), FileMessageEvent

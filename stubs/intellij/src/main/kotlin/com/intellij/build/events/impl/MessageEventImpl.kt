// Stand-in for the IntelliJ Platform's com.intellij.build.events.impl.MessageEventImpl.
package com.intellij.build.events.impl

import com.intellij.build.events.MessageEvent

open class MessageEventImpl(
  override val parentId: Any?,
  override val kind: MessageEvent.Kind,
  override val group: String,
  override val message: String,
  override val description: String?,
) : MessageEvent {
  override val id: Any = Any()
  override val eventTime: Long = System.currentTimeMillis()
}

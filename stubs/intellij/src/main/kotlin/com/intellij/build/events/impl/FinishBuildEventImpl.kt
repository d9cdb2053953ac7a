// Stand-in for the IntelliJ Platform's com.intellij.build.events.impl.FinishBuildEventImpl.
package com.intellij.build.events.impl

import com.intellij.build.events.EventResult
import com.intellij.build.events.FinishBuildEvent

class FinishBuildEventImpl(override val id: Any, override val parentId: Any?, override val eventTime: Long, override val message: String,
                           override val result: EventResult) : FinishBuildEvent

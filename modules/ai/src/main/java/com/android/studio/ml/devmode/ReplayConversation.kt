package com.android.studio.ml.devmode

import com.android.tools.idea.studiobot.Content
import kotlinx.coroutines.flow.FlowCollector

/** Emits a recorded [conversation] in order, each piece after its recorded delay as [behavior] scales it. */
suspend fun FlowCollector<Content>.replayConversation(conversation: List<Pair<Long, Content>>, behavior: DevModePlayback) {
  for ((delay, content) in conversation) {
    behavior.replaySuspend(delay)
    emit(content)
  }
}

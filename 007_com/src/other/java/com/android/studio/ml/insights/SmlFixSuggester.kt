/*
 * Starts an asynchronous fix suggestion for an insight and returns a flow of diff viewer events at
 * once.
 */
package com.android.studio.ml.insights

import com.android.studio.ml.util.createCoroutineScope
import com.android.tools.idea.insights.ai.FixSuggester
import com.android.tools.idea.insights.ai.transform.TransformDiffViewerEvent
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

class SmlFixSuggester : FixSuggester {
  override fun suggestFix(
    project: Project,
    insight: String,
    files: List<VirtualFile>,
    parentDisposable: Disposable,
  ): Flow<TransformDiffViewerEvent> {
    // With a replay of one and DROP_OLDEST, emitting never suspends, a late collector still gets
    // the newest event, and older events are dropped.
    val flow =
      MutableSharedFlow<TransformDiffViewerEvent>(
        replay = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
      )
    // The work runs in a scope created from parentDisposable, and suggestFixBlock emits into the
    // flow returned below.
    parentDisposable.createCoroutineScope().launch { suggestFixBlock(project, files, insight, flow) }
    return flow
  }
}

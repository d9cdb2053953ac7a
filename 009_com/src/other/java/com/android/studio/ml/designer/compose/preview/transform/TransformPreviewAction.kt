/*
 * Reads a virtual file's bytes as text, and builds two error notifications that each offer a retry
 * action running the given lambda.
 */
package com.android.studio.ml.designer.compose.preview.transform

import com.android.studio.ml.StudioGeminiBundle
import com.android.studio.ml.designer.compose.preview.utils.createRetryAction
import com.android.studio.ml.designer.compose.preview.utils.showErrorNotification
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.concurrency.annotations.RequiresReadLock

@RequiresReadLock
fun VirtualFile.content(): String {
    // Decodes as UTF-8 and replaces malformed bytes rather than throwing.
    return contentsToByteArray().decodeToString()
}

private fun showTransformRequestErrorNotification(project: Project?, exception: Throwable?, retry: () -> Unit) {
    val builder = StringBuilder(StudioGeminiBundle.message("designer.circle.to.fix.balloon.error.body"))
    // With a null exception or message, only the bundled body is shown; otherwise the message
    // follows it on a new line.
    exception?.message?.let {
        builder.append("\n$it")
    }
    showErrorNotification(builder.toString(), project, listOf(createRetryAction(retry)))
}

private fun showNoChangeNotification(project: Project?, retry: () -> Unit) {
    showErrorNotification(StudioGeminiBundle.message("designer.circle.to.fix.balloon.no.change.body"), project, listOf(createRetryAction(retry)))
}

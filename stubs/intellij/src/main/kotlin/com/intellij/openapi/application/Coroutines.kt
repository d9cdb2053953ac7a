// Stand-in for the IntelliJ Platform's suspending write actions (com.intellij.openapi.application coroutines.kt):
// the model change runs under the application's write lock, off the event dispatch thread.
package com.intellij.openapi.application

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun <T> writeAction(action: () -> T): T = withContext(Dispatchers.IO) { runWriteAction(action) }

suspend fun <T> backgroundWriteAction(action: () -> T): T = writeAction(action)

/** Runs [action] as a write action on the event dispatch thread. */
suspend fun <T> edtWriteAction(action: () -> T): T = withContext(Dispatchers.EDT) { runWriteAction(action) }

suspend fun <T> readAction(action: () -> T): T = withContext(Dispatchers.IO) { action() }

/** A read action once indexing is done (this host does not index, so at once). */
suspend fun <T> smartReadAction(project: com.intellij.openapi.project.Project, action: () -> T): T = readAction(action)

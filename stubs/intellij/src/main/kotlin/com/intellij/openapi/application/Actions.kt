// Stand-in for the IntelliJ Platform's com.intellij.openapi.application runWriteAction/runReadAction functions.
package com.intellij.openapi.application

/** Runs [runnable] now when on the event dispatch thread, else later on it. */
fun runInEdt(runnable: () -> Unit) = com.intellij.util.ui.UIUtil.invokeLaterIfNeeded(runnable)

/** [runInEdt] in [modalityState] (this host has the one state). */
fun runInEdt(modalityState: ModalityState?, runnable: () -> Unit) = runInEdt(runnable)

fun <T> runWriteAction(action: () -> T): T = ApplicationManager.getApplication().runWriteAction(com.intellij.openapi.util.Computable { action() })

fun <T> runReadAction(action: () -> T): T = ApplicationManager.getApplication().runReadAction(com.intellij.openapi.util.Computable { action() })

/** Runs [action] under the read lock, waiting for it. */
fun <T> runReadActionBlocking(action: () -> T): T = runReadAction(action)

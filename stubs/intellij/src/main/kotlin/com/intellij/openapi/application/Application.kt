// Stand-in for the IntelliJ Platform's com.intellij.openapi.application.Application.
package com.intellij.openapi.application

import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.util.Computable
import java.util.concurrent.Future

interface Application : ComponentManager {
  /** The application's extensions. */
  val extensionArea: com.intellij.openapi.extensions.impl.ExtensionsAreaImpl

  /** True inside a write action (this host runs write actions without that record: false). */
  val isWriteAccessAllowed: Boolean get() = false

  /** True inside a read action (this host runs read actions without that record: false). */
  val isReadAccessAllowed: Boolean get() = false

  /** Throws unless inside a write action; this host keeps no record of write actions, so it passes. */
  fun assertWriteAccessAllowed() {}

  /** Throws unless called on the Swing event dispatch thread. */
  fun assertIsDispatchThread() = check(javax.swing.SwingUtilities.isEventDispatchThread()) { "Access is allowed from the event dispatch thread only" }

  /** Runs [runnable] later on the Swing event dispatch thread. */
  fun invokeLater(runnable: Runnable)

  /** Runs [runnable] later on the event thread; this host has one modality state. */
  fun invokeLater(runnable: Runnable, state: ModalityState) = invokeLater(runnable)

  /** Runs [runnable] later on the event thread, unless [expired] holds by then. */
  fun invokeLater(runnable: Runnable, expired: com.intellij.openapi.util.Condition<*>) =
    invokeLater { @Suppress("UNCHECKED_CAST") if (!(expired as com.intellij.openapi.util.Condition<Any?>).value(null)) runnable.run() }

  /** Runs [runnable] later on the event thread, unless [expired] holds by then; this host has one modality state. */
  fun invokeLater(runnable: Runnable, state: ModalityState, expired: com.intellij.openapi.util.Condition<*>) = invokeLater(runnable, expired)

  /** Runs [runnable] on the event dispatch thread and waits for it. */
  fun invokeAndWait(runnable: Runnable)

  fun runReadAction(action: Runnable)

  fun <T> runReadAction(computation: Computable<T>): T

  fun runWriteAction(action: Runnable)

  fun <T> runWriteAction(computation: Computable<T>): T

  fun executeOnPooledThread(action: Runnable): Future<*>

  val isDispatchThread: Boolean

  val isUnitTestMode: Boolean

  val isHeadlessEnvironment: Boolean

  val isInternal: Boolean
}

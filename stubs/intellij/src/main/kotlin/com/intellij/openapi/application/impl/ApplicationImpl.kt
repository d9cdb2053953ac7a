// Stand-in for the IntelliJ Platform's com.intellij.openapi.application.impl.ApplicationImpl.
package com.intellij.openapi.application.impl

import com.intellij.ide.plugins.PluginSet
import com.intellij.openapi.application.Application
import com.intellij.openapi.components.Service
import com.intellij.openapi.extensions.impl.ExtensionsAreaImpl
import com.intellij.openapi.util.Computable
import com.intellij.serviceContainer.ComponentManagerImpl
import java.awt.GraphicsEnvironment
import java.util.concurrent.Executors
import java.util.concurrent.Future
import javax.swing.SwingUtilities

/** The application: its services, extensions and bus come from [plugins]. Write actions run one at a time. */
open class ApplicationImpl(val plugins: PluginSet) :
  ComponentManagerImpl(plugins.appServices, plugins.appListeners, null, Service.Level.APP), Application {
  override val extensionArea = ExtensionsAreaImpl(plugins, this)
  private val writeLock = Any()
  private val pool = Executors.newCachedThreadPool { Thread(it, "ApplicationImpl pooled thread").apply { isDaemon = true } }

  override fun invokeLater(runnable: Runnable) = SwingUtilities.invokeLater(runnable)

  override fun invokeAndWait(runnable: Runnable) =
    if (isDispatchThread) runnable.run() else SwingUtilities.invokeAndWait(runnable)

  /**
   * Unlike the IntelliJ Platform, where a read action holds the read lock and waits out a running
   * write action, this stub takes no lock, so reads run alongside writes holding writeLock.
   */
  override fun runReadAction(action: Runnable) = action.run()

  override fun <T> runReadAction(computation: Computable<T>): T = computation.compute()

  override fun runWriteAction(action: Runnable) = synchronized(writeLock) { action.run() }

  override fun <T> runWriteAction(computation: Computable<T>): T = synchronized(writeLock) { computation.compute() }

  private val pooledTasks = java.util.concurrent.atomic.AtomicInteger()

  override fun executeOnPooledThread(action: Runnable): Future<*> {
    pooledTasks.incrementAndGet()
    return pool.submit(Runnable {
      try {
        action.run()
      }
      finally {
        pooledTasks.decrementAndGet()
      }
    })
  }

  /** Waits up to [timeoutMillis] until no task started by [executeOnPooledThread] runs; false when some still do. */
  fun waitForPooledTasks(timeoutMillis: Long): Boolean {
    val deadline = System.currentTimeMillis() + timeoutMillis
    while (pooledTasks.get() > 0) {
      if (System.currentTimeMillis() > deadline) return false
      Thread.sleep(50)
    }
    return true
  }

  override val isDispatchThread: Boolean get() = SwingUtilities.isEventDispatchThread()

  override val isUnitTestMode: Boolean get() = System.getProperty("idea.is.unit.test").toBoolean()

  override val isHeadlessEnvironment: Boolean get() = GraphicsEnvironment.isHeadless()

  override val isInternal: Boolean get() = System.getProperty("idea.is.internal").toBoolean()
}

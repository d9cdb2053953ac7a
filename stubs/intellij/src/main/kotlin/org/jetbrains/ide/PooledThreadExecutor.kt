// Stand-in for the IntelliJ Platform's org.jetbrains.ide.PooledThreadExecutor: runs tasks on the application's pool.
package org.jetbrains.ide

import com.intellij.openapi.application.ApplicationManager
import java.util.concurrent.Executor

class PooledThreadExecutor private constructor() : Executor {
  override fun execute(command: Runnable) {
    ApplicationManager.getApplication().executeOnPooledThread(command)
  }

  companion object {
    @JvmField val INSTANCE = PooledThreadExecutor()
  }
}

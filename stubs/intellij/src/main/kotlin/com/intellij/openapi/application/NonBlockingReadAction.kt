// Stand-in for the IntelliJ Platform's com.intellij.openapi.application.NonBlockingReadAction: a read computation
// that may wait for smart mode; here it runs at once under read access on the calling thread.
package com.intellij.openapi.application

import com.intellij.openapi.project.Project
import java.util.concurrent.Callable

class NonBlockingReadAction<T>(private val task: Callable<T>) {
  fun inSmartMode(project: Project): NonBlockingReadAction<T> = this

  fun executeSynchronously(): T = ApplicationManager.getApplication().runReadAction(com.intellij.openapi.util.Computable { task.call() })
}

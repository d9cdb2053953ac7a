// Stand-in for the IntelliJ Platform's com.intellij.openapi.application.ReadAction: a computation under read access.
package com.intellij.openapi.application

import com.intellij.openapi.util.ThrowableComputable

object ReadAction {
  @JvmStatic
  fun <T, E : Throwable> compute(action: ThrowableComputable<T, E>): T =
    ApplicationManager.getApplication().runReadAction(com.intellij.openapi.util.Computable { action.compute() })

  /** A read computation run as a non-blocking read action; here it runs at once under read access. */
  @JvmStatic
  fun <T> nonBlocking(task: java.util.concurrent.Callable<T>): NonBlockingReadAction<T> = NonBlockingReadAction(task)
}

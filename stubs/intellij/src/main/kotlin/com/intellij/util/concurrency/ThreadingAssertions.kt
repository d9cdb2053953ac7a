// Stand-in for the IntelliJ Platform's com.intellij.util.concurrency.ThreadingAssertions (not checked here).
package com.intellij.util.concurrency

object ThreadingAssertions {
  @JvmStatic fun assertReadAccess() {}

  @JvmStatic fun assertNoReadAccess() {}

  @JvmStatic fun assertBackgroundThread() {}

  @JvmStatic fun assertEventDispatchThread() {}
}

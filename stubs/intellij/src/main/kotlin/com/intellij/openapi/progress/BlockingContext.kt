// Stand-in for the IntelliJ Platform's com.intellij.openapi.progress.blockingContext: runs blocking code from a coroutine.
package com.intellij.openapi.progress

suspend fun <T> blockingContext(action: () -> T): T = action()

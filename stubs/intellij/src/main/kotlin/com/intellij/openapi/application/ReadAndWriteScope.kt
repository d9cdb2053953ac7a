// Stand-in for the IntelliJ Platform's com.intellij.openapi.application.ReadAndWriteScope: the read part of
// readAndWriteAction ends with a value or a write action.
package com.intellij.openapi.application

interface ReadAndWriteScope {
  fun <T> value(value: T): ReadResult<T> = ReadResult { value }

  fun <T> writeAction(action: () -> T): ReadResult<T> = ReadResult { runWriteAction(action) }
}

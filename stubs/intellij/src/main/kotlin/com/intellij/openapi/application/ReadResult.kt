// Stand-in for the IntelliJ Platform's com.intellij.openapi.application.ReadResult: what the read part of
// readAndWriteAction gives, a value or a write action to run next.
package com.intellij.openapi.application

class ReadResult<T>(internal val compute: () -> T)

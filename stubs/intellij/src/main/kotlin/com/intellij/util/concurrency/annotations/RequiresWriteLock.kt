// Stand-in for the IntelliJ Platform's com.intellij.util.concurrency.annotations.RequiresWriteLock.
package com.intellij.util.concurrency.annotations

@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.FUNCTION, AnnotationTarget.CONSTRUCTOR)
annotation class RequiresWriteLock

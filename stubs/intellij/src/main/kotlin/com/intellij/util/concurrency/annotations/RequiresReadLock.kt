// Stand-in for the IntelliJ Platform's com.intellij.util.concurrency.annotations.RequiresReadLock: marks code that
// needs read access (not checked here).
package com.intellij.util.concurrency.annotations

@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.FUNCTION, AnnotationTarget.CONSTRUCTOR)
annotation class RequiresReadLock

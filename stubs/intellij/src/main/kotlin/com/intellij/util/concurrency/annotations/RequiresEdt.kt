// Stand-in for the IntelliJ Platform's com.intellij.util.concurrency.annotations.RequiresEdt: marks code that must run
// on the event dispatch thread (not checked here).
package com.intellij.util.concurrency.annotations

@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.FUNCTION, AnnotationTarget.CONSTRUCTOR)
annotation class RequiresEdt

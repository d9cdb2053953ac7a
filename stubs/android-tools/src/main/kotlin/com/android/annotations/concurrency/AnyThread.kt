// Stand-in for com.android.annotations.concurrency.AnyThread: marks a method that may run on any thread.
package com.android.annotations.concurrency

@Retention(AnnotationRetention.BINARY)
annotation class AnyThread

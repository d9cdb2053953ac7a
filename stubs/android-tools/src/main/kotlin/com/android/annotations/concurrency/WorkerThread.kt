// Stand-in for com.android.annotations.concurrency.WorkerThread: marks a method that runs off the UI thread.
package com.android.annotations.concurrency

@Retention(AnnotationRetention.BINARY)
annotation class WorkerThread

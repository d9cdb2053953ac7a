// Stand-in for com.android.annotations.concurrency.UiThread: marks a method that runs on the UI thread.
package com.android.annotations.concurrency

@Retention(AnnotationRetention.BINARY)
annotation class UiThread

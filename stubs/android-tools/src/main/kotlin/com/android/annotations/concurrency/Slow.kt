// Stand-in for com.android.annotations.concurrency.Slow: marks a method too slow for the UI thread.
package com.android.annotations.concurrency

@Retention(AnnotationRetention.BINARY)
annotation class Slow

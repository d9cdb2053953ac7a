// Stand-in for adblib's ListWithErrors: a list read from the device, with the errors met while reading it.
package com.android.adblib

class ListWithErrors<T>(private val items: List<T>, val errors: List<Throwable> = emptyList()) : List<T> by items

// Stand-in for the IntelliJ Platform's com.jetbrains.rd.util.concurrentMapOf: a new concurrent map.
package com.jetbrains.rd.util

import java.util.concurrent.ConcurrentHashMap

fun <K : Any, V : Any> concurrentMapOf(): MutableMap<K, V> = ConcurrentHashMap()

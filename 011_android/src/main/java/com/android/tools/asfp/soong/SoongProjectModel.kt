@file:UseSerializers(PathSerializer::class)

package com.android.tools.asfp.soong

import kotlinx.serialization.UseSerializers

/** Removes and returns the first element of this set. */
fun <T> MutableSet<T>.pop(): T = first().also { remove(it) }

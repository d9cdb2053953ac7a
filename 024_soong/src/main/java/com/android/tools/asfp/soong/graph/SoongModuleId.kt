/*
 * Wraps a module name as an inline id that orders and prints as the name.
 */
package com.android.tools.asfp.soong.graph

import kotlin.jvm.JvmInline

@JvmInline
value class SoongModuleId(val name: String) : Comparable<SoongModuleId> {
    val value: String get() = name

    override fun compareTo(other: SoongModuleId): Int = name.compareTo(other.name)

    override fun toString(): String = name
}

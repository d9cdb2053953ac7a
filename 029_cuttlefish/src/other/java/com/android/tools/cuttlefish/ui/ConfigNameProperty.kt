/*
 * Gives read and write access to configName on a bound CuttlefishCanonicalConfigDialog as a
 * mutable property reference that takes no parameters.
 */
package com.android.tools.cuttlefish.ui

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class ConfigNameProperty(p: Any?) : MutablePropertyReference0Impl(p, CuttlefishCanonicalConfigDialog::class.java, "configName", "getConfigName()Ljava/lang/String;", 0) {
    override fun get(): Any {
        return (this.receiver as CuttlefishCanonicalConfigDialog).configName
    }

    /**
     * Throws if value is null or not a String, because value is cast to String before the
     * assignment.
     */
    override fun set(value: Any?) {
        (this.receiver as CuttlefishCanonicalConfigDialog).configName = value as String
    }
}

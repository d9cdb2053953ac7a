/*
 * Reads the enable flag from a bound CvdConfig.Metrics.Builder as a () -> Boolean; the receiver is
 * cast on each invoke, so a type mismatch fails then.
 */
package com.android.tools.cuttlefish.ui

import com.google.android_cuttlefish.base.cvd.cuttlefish.host.commands.cvd.cli.parser.CvdConfig
import kotlin.jvm.internal.FunctionReferenceImpl

internal class MetricsEnableGetter(p: Any?) : FunctionReferenceImpl(0, p, CvdConfig.Metrics.Builder::class.java, "getEnable", "getEnable()Z", 0), () -> Boolean {
    override fun invoke(): Boolean {
        return (this.receiver as CvdConfig.Metrics.Builder).enable
    }
}

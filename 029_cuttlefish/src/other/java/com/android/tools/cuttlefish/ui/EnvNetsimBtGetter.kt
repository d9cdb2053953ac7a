/*
 * Reads the netsimBt flag from a bound CvdConfig.EnvironmentSpecification.Builder as a () ->
 * Boolean; the receiver is cast on each invoke and fails then if the type does not match.
 */
package com.android.tools.cuttlefish.ui

import com.google.android_cuttlefish.base.cvd.cuttlefish.host.commands.cvd.cli.parser.CvdConfig
import kotlin.jvm.internal.FunctionReferenceImpl

internal class EnvNetsimBtGetter(p: Any?) : FunctionReferenceImpl(0, p, CvdConfig.EnvironmentSpecification.Builder::class.java, "getNetsimBt", "getNetsimBt()Z", 0), () -> Boolean {
    override fun invoke(): Boolean {
        return (this.receiver as CvdConfig.EnvironmentSpecification.Builder).netsimBt
    }
}

/*
 * Sets netsimUwb on a bound CvdConfig.EnvironmentSpecification.Builder through a (Boolean) ->
 * Unit.
 */
package com.android.tools.cuttlefish.ui

import com.google.android_cuttlefish.base.cvd.cuttlefish.host.commands.cvd.cli.parser.CvdConfig
import kotlin.jvm.internal.AdaptedFunctionReference

internal class EnvNetsimUwbSetter(p: Any?) : AdaptedFunctionReference(1, p, CvdConfig.EnvironmentSpecification.Builder::class.java, "setNetsimUwb", "setNetsimUwb(Z)Lcom/google/android_cuttlefish/base/cvd/cuttlefish/host/commands/cvd/cli/parser/CvdConfig\$EnvironmentSpecification\$Builder;", 8), (Boolean) -> Unit {

    /**
     * The builder returned by setNetsimUwb is discarded, so the result is only whatever that call
     * does to the bound receiver; the cast throws if the receiver has another type.
     */
    override fun invoke(value: Boolean) {
        (this.receiver as CvdConfig.EnvironmentSpecification.Builder).setNetsimUwb(value)
    }
}

/*
 * Sets the enable flag on a bound CvdConfig.Metrics.Builder through a (Boolean) -> Unit.
 */
package com.android.tools.cuttlefish.ui

import com.google.android_cuttlefish.base.cvd.cuttlefish.host.commands.cvd.cli.parser.CvdConfig
import kotlin.jvm.internal.AdaptedFunctionReference

internal class MetricsEnableSetter(p: Any?) : AdaptedFunctionReference(1, p, CvdConfig.Metrics.Builder::class.java, "setEnable", "setEnable(Z)Lcom/google/android_cuttlefish/base/cvd/cuttlefish/host/commands/cvd/cli/parser/CvdConfig\$Metrics\$Builder;", 8), (Boolean) -> Unit {

    /**
     * Discards the builder that setEnable returns, so the result is only the call's effect on the
     * bound receiver; a receiver of another type fails at this cast.
     */
    override fun invoke(value: Boolean) {
        (this.receiver as CvdConfig.Metrics.Builder).setEnable(value)
    }
}

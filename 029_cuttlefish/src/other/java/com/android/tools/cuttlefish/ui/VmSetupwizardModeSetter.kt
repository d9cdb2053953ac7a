/*
 * Passes a String to setSetupwizardMode on a bound CvdConfig.Vm.Builder through a (String) ->
 * Unit.
 */
package com.android.tools.cuttlefish.ui

import com.google.android_cuttlefish.base.cvd.cuttlefish.host.commands.cvd.cli.parser.CvdConfig
import kotlin.jvm.internal.AdaptedFunctionReference

internal class VmSetupwizardModeSetter(p: Any?) : AdaptedFunctionReference(1, p, CvdConfig.Vm.Builder::class.java, "setSetupwizardMode", "setSetupwizardMode(Ljava/lang/String;)Lcom/google/android_cuttlefish/base/cvd/cuttlefish/host/commands/cvd/cli/parser/CvdConfig\$Vm\$Builder;", 8), (String) -> Unit {

    /**
     * The returned builder is ignored, so callers get only the effect of the call on the bound
     * receiver; the string is passed on unchecked, and a receiver of the wrong type fails here.
     */
    override fun invoke(value: String) {
        (this.receiver as CvdConfig.Vm.Builder).setSetupwizardMode(value)
    }
}

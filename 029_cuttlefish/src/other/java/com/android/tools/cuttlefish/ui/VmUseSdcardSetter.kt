/*
 * Sets useSdcard on a bound CvdConfig.Vm.Builder through a (Boolean) -> Unit.
 */
package com.android.tools.cuttlefish.ui

import com.google.android_cuttlefish.base.cvd.cuttlefish.host.commands.cvd.cli.parser.CvdConfig
import kotlin.jvm.internal.AdaptedFunctionReference

internal class VmUseSdcardSetter(p: Any?) : AdaptedFunctionReference(1, p, CvdConfig.Vm.Builder::class.java, "setUseSdcard", "setUseSdcard(Z)Lcom/google/android_cuttlefish/base/cvd/cuttlefish/host/commands/cvd/cli/parser/CvdConfig\$Vm\$Builder;", 8), (Boolean) -> Unit {

    /**
     * The builder that setUseSdcard returns is dropped, leaving only the call's effect on the
     * bound receiver; a receiver of another type fails at the cast.
     */
    override fun invoke(value: Boolean) {
        (this.receiver as CvdConfig.Vm.Builder).setUseSdcard(value)
    }
}

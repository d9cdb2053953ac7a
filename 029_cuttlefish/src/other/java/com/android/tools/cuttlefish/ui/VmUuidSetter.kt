/*
 * Passes a String to setUuid on a bound CvdConfig.Vm.Builder through a (String) -> Unit.
 */
package com.android.tools.cuttlefish.ui

import com.google.android_cuttlefish.base.cvd.cuttlefish.host.commands.cvd.cli.parser.CvdConfig
import kotlin.jvm.internal.AdaptedFunctionReference

internal class VmUuidSetter(p: Any?) : AdaptedFunctionReference(1, p, CvdConfig.Vm.Builder::class.java, "setUuid", "setUuid(Ljava/lang/String;)Lcom/google/android_cuttlefish/base/cvd/cuttlefish/host/commands/cvd/cli/parser/CvdConfig\$Vm\$Builder;", 8), (String) -> Unit {

    /**
     * The value is passed on as given and the builder that setUuid returns is dropped; a receiver
     * that is not a Vm.Builder fails at this cast.
     */
    override fun invoke(value: String) {
        (this.receiver as CvdConfig.Vm.Builder).setUuid(value)
    }
}

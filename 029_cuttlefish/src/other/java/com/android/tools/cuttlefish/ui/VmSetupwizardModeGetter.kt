/*
 * Reads getSetupwizardMode from a bound CvdConfig.Vm.Builder as a () -> String; the receiver is
 * held untyped and cast on each invoke, which throws if the type does not match.
 */
package com.android.tools.cuttlefish.ui

import com.google.android_cuttlefish.base.cvd.cuttlefish.host.commands.cvd.cli.parser.CvdConfig
import kotlin.jvm.internal.FunctionReferenceImpl

internal class VmSetupwizardModeGetter(p: Any?) : FunctionReferenceImpl(0, p, CvdConfig.Vm.Builder::class.java, "getSetupwizardMode", "getSetupwizardMode()Ljava/lang/String;", 0), () -> String {
    override fun invoke(): String {
        return (this.receiver as CvdConfig.Vm.Builder).getSetupwizardMode()
    }
}

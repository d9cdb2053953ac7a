/*
 * Reads uuid from a bound CvdConfig.Vm.Builder as a () -> String; the receiver is cast on every
 * invoke, so a receiver of the wrong type fails then.
 */
package com.android.tools.cuttlefish.ui

import com.google.android_cuttlefish.base.cvd.cuttlefish.host.commands.cvd.cli.parser.CvdConfig
import kotlin.jvm.internal.FunctionReferenceImpl

internal class VmUuidGetter(p: Any?) : FunctionReferenceImpl(0, p, CvdConfig.Vm.Builder::class.java, "getUuid", "getUuid()Ljava/lang/String;", 0), () -> String {
    override fun invoke(): String {
        return (this.receiver as CvdConfig.Vm.Builder).uuid
    }
}

/*
 * Reads the useSdcard flag from a bound CvdConfig.Vm.Builder as a () -> Boolean; the receiver is
 * cast at each invoke, and the cast throws on a mismatch.
 */
package com.android.tools.cuttlefish.ui

import com.google.android_cuttlefish.base.cvd.cuttlefish.host.commands.cvd.cli.parser.CvdConfig
import kotlin.jvm.internal.FunctionReferenceImpl

internal class VmUseSdcardGetter(p: Any?) : FunctionReferenceImpl(0, p, CvdConfig.Vm.Builder::class.java, "getUseSdcard", "getUseSdcard()Z", 0), () -> Boolean {
    override fun invoke(): Boolean {
        return (this.receiver as CvdConfig.Vm.Builder).useSdcard
    }
}

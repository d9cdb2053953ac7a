/*
 * Reads hostPackage from a bound CvdConfig.Common.Builder as a () -> String; the receiver stays
 * untyped until invoke casts it, and the cast throws on a mismatch.
 */
package com.android.tools.cuttlefish.ui

import com.google.android_cuttlefish.base.cvd.cuttlefish.host.commands.cvd.cli.parser.CvdConfig
import kotlin.jvm.internal.FunctionReferenceImpl

internal class CommonHostPackageGetter(p: Any?) : FunctionReferenceImpl(0, p, CvdConfig.Common.Builder::class.java, "getHostPackage", "getHostPackage()Ljava/lang/String;", 0), () -> String {
    override fun invoke(): String {
        return (this.receiver as CvdConfig.Common.Builder).hostPackage
    }
}

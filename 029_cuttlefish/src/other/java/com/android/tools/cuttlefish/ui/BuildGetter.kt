/*
 * Exposes a bound receiver's getBuild as a () -> String; invoke casts the receiver on each call,
 * so a receiver that is not a CvdConfig.Build.Builder fails only when called.
 */
package com.android.tools.cuttlefish.ui

import com.google.android_cuttlefish.base.cvd.cuttlefish.host.commands.cvd.cli.parser.CvdConfig
import kotlin.jvm.internal.FunctionReferenceImpl

internal class BuildGetter(p: Any?) : FunctionReferenceImpl(0, p, CvdConfig.Build.Builder::class.java, "getBuild", "getBuild()Ljava/lang/String;", 0), () -> String {
    override fun invoke(): String {
        return (this.receiver as CvdConfig.Build.Builder).getBuild()
    }
}

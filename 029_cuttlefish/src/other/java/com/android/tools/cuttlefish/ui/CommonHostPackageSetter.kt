/*
 * Passes a String into hostPackage of a bound CvdConfig.Common.Builder through a (String) -> Unit.
 */
package com.android.tools.cuttlefish.ui

import com.google.android_cuttlefish.base.cvd.cuttlefish.host.commands.cvd.cli.parser.CvdConfig
import kotlin.jvm.internal.AdaptedFunctionReference

internal class CommonHostPackageSetter(p: Any?) : AdaptedFunctionReference(1, p, CvdConfig.Common.Builder::class.java, "setHostPackage", "setHostPackage(Ljava/lang/String;)Lcom/google/android_cuttlefish/base/cvd/cuttlefish/host/commands/cvd/cli/parser/CvdConfig\$Common\$Builder;", 8), (String) -> Unit {

    /**
     * Each call hands the value to setHostPackage on the bound builder and discards the builder it
     * returns; a receiver of another type fails at the cast.
     */
    override fun invoke(value: String) {
        (this.receiver as CvdConfig.Common.Builder).setHostPackage(value)
    }
}

/*
 * Writes a String into groupName of a bound CvdConfig.Common.Builder through a (String) -> Unit.
 */
package com.android.tools.cuttlefish.ui

import com.google.android_cuttlefish.base.cvd.cuttlefish.host.commands.cvd.cli.parser.CvdConfig
import kotlin.jvm.internal.AdaptedFunctionReference

internal class CommonGroupNameSetter(p: Any?) : AdaptedFunctionReference(1, p, CvdConfig.Common.Builder::class.java, "setGroupName", "setGroupName(Ljava/lang/String;)Lcom/google/android_cuttlefish/base/cvd/cuttlefish/host/commands/cvd/cli/parser/CvdConfig\$Common\$Builder;", 8), (String) -> Unit {

    /**
     * The builder that setGroupName returns is ignored, so the only effect is the call on the
     * bound receiver; a receiver of the wrong type fails at this cast.
     */
    override fun invoke(value: String) {
        (this.receiver as CvdConfig.Common.Builder).setGroupName(value)
    }
}

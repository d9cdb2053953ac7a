/*
 * Reads groupName, through the Java getter getGroupName, from a bound CvdConfig.Common.Builder as
 * a () -> String; the receiver's type is checked only when invoked.
 */
package com.android.tools.cuttlefish.ui

import com.google.android_cuttlefish.base.cvd.cuttlefish.host.commands.cvd.cli.parser.CvdConfig
import kotlin.jvm.internal.FunctionReferenceImpl

internal class CommonGroupNameGetter(p: Any?) : FunctionReferenceImpl(0, p, CvdConfig.Common.Builder::class.java, "getGroupName", "getGroupName()Ljava/lang/String;", 0), () -> String {
    override fun invoke(): String {
        return (this.receiver as CvdConfig.Common.Builder).groupName
    }
}

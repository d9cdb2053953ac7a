/*
 * Reads importTemplate from a bound CvdConfig.Instance.Builder as a () -> String; the receiver
 * gets its type only at invoke, where the cast throws if it is something else.
 */
package com.android.tools.cuttlefish.ui

import com.google.android_cuttlefish.base.cvd.cuttlefish.host.commands.cvd.cli.parser.CvdConfig
import kotlin.jvm.internal.FunctionReferenceImpl

internal class InstanceImportTemplateGetter(p: Any?) : FunctionReferenceImpl(0, p, CvdConfig.Instance.Builder::class.java, "getImportTemplate", "getImportTemplate()Ljava/lang/String;", 0), () -> String {
    override fun invoke(): String {
        return (this.receiver as CvdConfig.Instance.Builder).importTemplate
    }
}

/*
 * Writes importTemplate on a bound CvdConfig.Instance.Builder through a (String) -> Unit.
 */
package com.android.tools.cuttlefish.ui

import com.google.android_cuttlefish.base.cvd.cuttlefish.host.commands.cvd.cli.parser.CvdConfig
import kotlin.jvm.internal.AdaptedFunctionReference

internal class InstanceImportTemplateSetter(p: Any?) : AdaptedFunctionReference(1, p, CvdConfig.Instance.Builder::class.java, "setImportTemplate", "setImportTemplate(Ljava/lang/String;)Lcom/google/android_cuttlefish/base/cvd/cuttlefish/host/commands/cvd/cli/parser/CvdConfig\$Instance\$Builder;", 8), (String) -> Unit {

    /**
     * The builder that setImportTemplate returns is dropped, so the function's result stays Unit
     * and the only effect is the call on the bound receiver; a receiver of the wrong type fails
     * here.
     */
    override fun invoke(value: String) {
        (this.receiver as CvdConfig.Instance.Builder).setImportTemplate(value)
    }
}

/*
 * Exposes a bound receiver's setBuild as a (String) -> Unit.
 */
package com.android.tools.cuttlefish.ui

import com.google.android_cuttlefish.base.cvd.cuttlefish.host.commands.cvd.cli.parser.CvdConfig
import kotlin.jvm.internal.AdaptedFunctionReference

internal class BuildSetter(p: Any?) : AdaptedFunctionReference(1, p, CvdConfig.Build.Builder::class.java, "setBuild", "setBuild(Ljava/lang/String;)Lcom/google/android_cuttlefish/base/cvd/cuttlefish/host/commands/cvd/cli/parser/CvdConfig\$Build\$Builder;", 8), (String) -> Unit {

    /**
     * The builder that setBuild returns is dropped, so callers get Unit and cannot chain; the
     * receiver cast fails here if it is not a Build.Builder.
     */
    override fun invoke(value: String) {
        (this.receiver as CvdConfig.Build.Builder).setBuild(value)
    }
}

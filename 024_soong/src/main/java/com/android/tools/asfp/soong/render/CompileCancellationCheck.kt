/*
 * Wraps a FastCompileCancellation as a () -> Unit callback for code that accepts a plain function.
 */
package com.android.tools.asfp.soong.render

/** Simple wrapper that delegates to [SoongFastPreviewCompiler.checkCancelled]. */
internal class CompileCancellationCheck(
        private val cancellation: FastCompileCancellation,
) : () -> Unit {
    override fun invoke() {
        SoongFastPreviewCompiler.checkCancelled(cancellation)
    }
}

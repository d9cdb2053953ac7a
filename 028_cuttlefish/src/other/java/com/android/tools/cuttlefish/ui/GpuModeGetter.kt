/*
 * Supplies the graphics builder's GPU mode string, fetching it from the builder on every
 * invocation.
 */
package com.android.tools.cuttlefish.ui

import com.google.android_cuttlefish.base.cvd.cuttlefish.host.commands.cvd.cli.parser.CvdConfig

internal class GpuModeGetter(private val builder: CvdConfig.Graphics.Builder) : () -> String {
    override fun invoke(): String = builder.getGpuMode()
}

/*
 * Passes a string straight to the graphics builder's GPU mode setter, with no checking of the
 * value.
 */
package com.android.tools.cuttlefish.ui

import com.google.android_cuttlefish.base.cvd.cuttlefish.host.commands.cvd.cli.parser.CvdConfig

internal class GpuModeSetter(private val builder: CvdConfig.Graphics.Builder) : (String) -> Unit {
    override fun invoke(value: String) {
        builder.setGpuMode(value)
    }
}

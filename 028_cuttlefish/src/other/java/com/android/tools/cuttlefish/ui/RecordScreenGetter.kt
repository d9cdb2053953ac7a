/*
 * Reads the graphics builder's RecordScreen flag on every call, keeping no cached value of its
 * own.
 */
package com.android.tools.cuttlefish.ui

import com.google.android_cuttlefish.base.cvd.cuttlefish.host.commands.cvd.cli.parser.CvdConfig

internal class RecordScreenGetter(private val builder: CvdConfig.Graphics.Builder) : () -> Boolean {
    override fun invoke(): Boolean = builder.getRecordScreen()
}

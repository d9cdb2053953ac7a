/*
 * Forwards a Boolean to the graphics builder's RecordScreen setter, changing the builder passed in
 * at construction rather than a copy.
 */
package com.android.tools.cuttlefish.ui

import com.google.android_cuttlefish.base.cvd.cuttlefish.host.commands.cvd.cli.parser.CvdConfig

internal class RecordScreenSetter(private val builder: CvdConfig.Graphics.Builder) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        builder.setRecordScreen(value)
    }
}

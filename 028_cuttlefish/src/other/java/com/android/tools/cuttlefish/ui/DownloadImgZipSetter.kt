package com.android.tools.cuttlefish.ui

import com.google.android_cuttlefish.base.cvd.cuttlefish.host.commands.cvd.cli.parser.CvdConfig

/** Sets the flag and drops the builder returned by the setter. */
internal class DownloadImgZipSetter(private val builder: CvdConfig.Disk.Builder) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        // Each call overwrites the previous flag; repeating a value changes nothing.
        builder.setDownloadImgZip(value)
    }
}

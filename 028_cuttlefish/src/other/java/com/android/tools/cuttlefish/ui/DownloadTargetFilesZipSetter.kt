/*
 * Wraps the disk builder's DownloadTargetFilesZip setter as a Boolean-to-Unit function, so callers
 * need only the function type.
 */
package com.android.tools.cuttlefish.ui

import com.google.android_cuttlefish.base.cvd.cuttlefish.host.commands.cvd.cli.parser.CvdConfig

internal class DownloadTargetFilesZipSetter(private val builder: CvdConfig.Disk.Builder) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        builder.setDownloadTargetFilesZip(value)
    }
}

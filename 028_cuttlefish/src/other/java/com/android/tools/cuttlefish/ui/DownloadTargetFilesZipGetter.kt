/*
 * Presents the disk builder's DownloadTargetFilesZip flag as a Boolean supplier that queries the
 * builder whenever invoked.
 */
package com.android.tools.cuttlefish.ui

import com.google.android_cuttlefish.base.cvd.cuttlefish.host.commands.cvd.cli.parser.CvdConfig

internal class DownloadTargetFilesZipGetter(private val builder: CvdConfig.Disk.Builder) : () -> Boolean {
    override fun invoke(): Boolean = builder.getDownloadTargetFilesZip()
}

/*
 * Reads the disk builder's DownloadImgZip flag through a no-argument Boolean function, evaluated
 * anew on each call.
 */
package com.android.tools.cuttlefish.ui

import com.google.android_cuttlefish.base.cvd.cuttlefish.host.commands.cvd.cli.parser.CvdConfig

internal class DownloadImgZipGetter(private val builder: CvdConfig.Disk.Builder) : () -> Boolean {
    override fun invoke(): Boolean = builder.getDownloadImgZip()
}

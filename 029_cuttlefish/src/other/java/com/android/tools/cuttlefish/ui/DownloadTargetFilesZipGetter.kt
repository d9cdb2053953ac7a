/*
 * Wraps a Disk builder's download-target-files-zip getter as a bound zero-argument function; the
 * boolean is read from the builder on every invoke.
 */
package com.android.tools.cuttlefish.ui

import com.google.android_cuttlefish.base.cvd.cuttlefish.host.commands.cvd.cli.parser.CvdConfig.Disk
import kotlin.jvm.internal.FunctionReferenceImpl

internal class DownloadTargetFilesZipGetter(receiver: Disk.Builder) :
  FunctionReferenceImpl(0, receiver, Disk.Builder::class.java, "getDownloadTargetFilesZip", "getDownloadTargetFilesZip()Z", 0),
  Function0<Boolean> {
  override fun invoke(): Boolean {
    return (this.receiver as Disk.Builder).getDownloadTargetFilesZip()
  }
}

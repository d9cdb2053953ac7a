/*
 * Wraps a Disk builder's download-target-files-zip setter as a one-argument function; the builder
 * is kept as the bound receiver, so every write goes to that builder.
 */
package com.android.tools.cuttlefish.ui

import com.google.android_cuttlefish.base.cvd.cuttlefish.host.commands.cvd.cli.parser.CvdConfig.Disk
import kotlin.jvm.internal.AdaptedFunctionReference

internal class DownloadTargetFilesZipSetter(receiver: Disk.Builder) :
  AdaptedFunctionReference(1, receiver, Disk.Builder::class.java, "setDownloadTargetFilesZip", "setDownloadTargetFilesZip(Z)Lcom/google/android_cuttlefish/base/cvd/cuttlefish/host/commands/cvd/cli/parser/CvdConfig\$Disk\$Builder;", 8), Function1<Boolean, Unit> {
  /**
   * The builder returned by the setter is dropped, so the call yields Unit.
   */
  override fun invoke(downloadTargetFilesZip: Boolean) {
    (this.receiver as Disk.Builder).setDownloadTargetFilesZip(downloadTargetFilesZip)
  }
}

/*
 * Wraps a Disk builder's download-img-zip flag setter as a one-argument function that changes that
 * same bound builder.
 */
package com.android.tools.cuttlefish.ui

import com.google.android_cuttlefish.base.cvd.cuttlefish.host.commands.cvd.cli.parser.CvdConfig.Disk
import kotlin.jvm.internal.AdaptedFunctionReference

internal class DownloadImgZipSetter(receiver: Disk.Builder) :
  AdaptedFunctionReference(1, receiver, Disk.Builder::class.java, "setDownloadImgZip", "setDownloadImgZip(Z)Lcom/google/android_cuttlefish/base/cvd/cuttlefish/host/commands/cvd/cli/parser/CvdConfig\$Disk\$Builder;", 8),
  Function1<Boolean, Unit> {
  /**
   * The builder returned by the setter is ignored, so the function yields Unit.
   */
  override fun invoke(downloadImgZip: Boolean) {
    (this.receiver as Disk.Builder).setDownloadImgZip(downloadImgZip)
  }
}

/*
 * Wraps a Disk builder's download-img-zip flag getter as a bound zero-argument function; each call
 * reads the builder's current flag rather than a saved copy.
 */
package com.android.tools.cuttlefish.ui

import com.google.android_cuttlefish.base.cvd.cuttlefish.host.commands.cvd.cli.parser.CvdConfig.Disk
import kotlin.jvm.internal.FunctionReferenceImpl

internal class DownloadImgZipGetter(receiver: Disk.Builder) :
  FunctionReferenceImpl(0, receiver, Disk.Builder::class.java, "getDownloadImgZip", "getDownloadImgZip()Z", 0),
  Function0<Boolean> {
  override fun invoke(): Boolean {
    return (this.receiver as Disk.Builder).getDownloadImgZip()
  }
}

/*
 * Wraps a Graphics builder's GPU-mode setter as a one-argument function; the string goes straight
 * to the bound builder, with no checking here.
 */
package com.android.tools.cuttlefish.ui

import com.google.android_cuttlefish.base.cvd.cuttlefish.host.commands.cvd.cli.parser.CvdConfig.Graphics
import kotlin.jvm.internal.AdaptedFunctionReference

internal class GpuModeSetter(receiver: Graphics.Builder) : AdaptedFunctionReference(1, receiver, Graphics.Builder::class.java, "setGpuMode", "setGpuMode(Ljava/lang/String;)Lcom/google/android_cuttlefish/base/cvd/cuttlefish/host/commands/cvd/cli/parser/CvdConfig\$Graphics\$Builder;", 8),
  Function1<String, Unit> {
  /**
   * The setter's builder result is discarded, so the call yields Unit.
   */
  override fun invoke(gpuMode: String) {
    (this.receiver as Graphics.Builder).setGpuMode(gpuMode)
  }
}

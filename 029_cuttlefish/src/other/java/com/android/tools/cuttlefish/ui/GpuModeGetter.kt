/*
 * Wraps a Graphics builder's GPU-mode getter as a bound zero-argument function that returns the
 * string the builder holds at the time of each call.
 */
package com.android.tools.cuttlefish.ui

import com.google.android_cuttlefish.base.cvd.cuttlefish.host.commands.cvd.cli.parser.CvdConfig.Graphics
import kotlin.jvm.internal.FunctionReferenceImpl

internal class GpuModeGetter(receiver: Graphics.Builder) : FunctionReferenceImpl(0, receiver, Graphics.Builder::class.java, "getGpuMode", "getGpuMode()Ljava/lang/String;", 0), Function0<String> {
  override fun invoke(): String {
    return (this.receiver as Graphics.Builder).getGpuMode()
  }
}

/*
 * Wraps a Streaming builder's device-id setter as a one-argument function that writes the given
 * string into that same builder.
 */
package com.android.tools.cuttlefish.ui

import com.google.android_cuttlefish.base.cvd.cuttlefish.host.commands.cvd.cli.parser.CvdConfig.Streaming
import kotlin.jvm.internal.AdaptedFunctionReference

internal class DeviceIdSetter(receiver: Streaming.Builder) : AdaptedFunctionReference(1, receiver, Streaming.Builder::class.java, "setDeviceId", "setDeviceId(Ljava/lang/String;)Lcom/google/android_cuttlefish/base/cvd/cuttlefish/host/commands/cvd/cli/parser/CvdConfig\$Streaming\$Builder;", 8),
  Function1<String, Unit> {
  /**
   * The builder that setDeviceId returns is discarded, so the call yields Unit.
   */
  override fun invoke(deviceId: String) {
    (this.receiver as Streaming.Builder).setDeviceId(deviceId)
  }
}

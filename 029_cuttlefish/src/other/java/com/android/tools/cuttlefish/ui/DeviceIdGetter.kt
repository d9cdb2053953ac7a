/*
 * Exposes the device-id getter of one Streaming builder as a bound zero-argument function; each
 * invoke reads the builder's current value, not a copy taken at construction.
 */
package com.android.tools.cuttlefish.ui

import com.google.android_cuttlefish.base.cvd.cuttlefish.host.commands.cvd.cli.parser.CvdConfig.Streaming
import kotlin.jvm.internal.FunctionReferenceImpl

internal class DeviceIdGetter(receiver: Streaming.Builder) : FunctionReferenceImpl(0, receiver, Streaming.Builder::class.java, "getDeviceId", "getDeviceId()Ljava/lang/String;", 0), Function0<String> {
  override fun invoke(): String {
    return (this.receiver as Streaming.Builder).getDeviceId()
  }
}

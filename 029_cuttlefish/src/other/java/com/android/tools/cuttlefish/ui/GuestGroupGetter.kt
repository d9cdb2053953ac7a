/*
 * Wraps a Vsock builder's guest-group getter as a bound zero-argument function; each invoke
 * returns the builder's current string rather than a cached one.
 */
package com.android.tools.cuttlefish.ui

import com.google.android_cuttlefish.base.cvd.cuttlefish.host.commands.cvd.cli.parser.CvdConfig.Vsock
import kotlin.jvm.internal.FunctionReferenceImpl

internal class GuestGroupGetter(receiver: Vsock.Builder) : FunctionReferenceImpl(0, receiver, Vsock.Builder::class.java, "getGuestGroup", "getGuestGroup()Ljava/lang/String;", 0), Function0<String> {
  override fun invoke(): String {
    return (this.receiver as Vsock.Builder).getGuestGroup()
  }
}

/*
 * Wraps a Vsock builder's guest-group setter as a one-argument function that writes the given
 * string into the bound builder.
 */
package com.android.tools.cuttlefish.ui

import com.google.android_cuttlefish.base.cvd.cuttlefish.host.commands.cvd.cli.parser.CvdConfig.Vsock
import kotlin.jvm.internal.AdaptedFunctionReference

internal class GuestGroupSetter(receiver: Vsock.Builder) : AdaptedFunctionReference(1, receiver, Vsock.Builder::class.java, "setGuestGroup", "setGuestGroup(Ljava/lang/String;)Lcom/google/android_cuttlefish/base/cvd/cuttlefish/host/commands/cvd/cli/parser/CvdConfig\$Vsock\$Builder;", 8),
  Function1<String, Unit> {
  /**
   * The builder that setGuestGroup returns is dropped, so the call yields Unit.
   */
  override fun invoke(guestGroup: String) {
    (this.receiver as Vsock.Builder).setGuestGroup(guestGroup)
  }
}

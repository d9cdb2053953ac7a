/*
 * Wraps a Graphics builder's record-screen flag getter as a bound zero-argument function that
 * reads the flag from that builder each time it is called.
 */
package com.android.tools.cuttlefish.ui

import com.google.android_cuttlefish.base.cvd.cuttlefish.host.commands.cvd.cli.parser.CvdConfig.Graphics
import kotlin.jvm.internal.FunctionReferenceImpl

internal class RecordScreenGetter(receiver: Graphics.Builder) : FunctionReferenceImpl(0, receiver, Graphics.Builder::class.java, "getRecordScreen", "getRecordScreen()Z", 0), Function0<Boolean> {
  override fun invoke(): Boolean {
    return (this.receiver as Graphics.Builder).getRecordScreen()
  }
}

/*
 * Wraps a Graphics builder's record-screen flag setter as a one-argument function; the name and
 * signature strings describe that setter and its builder return type.
 */
package com.android.tools.cuttlefish.ui

import com.google.android_cuttlefish.base.cvd.cuttlefish.host.commands.cvd.cli.parser.CvdConfig.Graphics
import kotlin.jvm.internal.AdaptedFunctionReference

internal class RecordScreenSetter(receiver: Graphics.Builder) : AdaptedFunctionReference(1, receiver, Graphics.Builder::class.java, "setRecordScreen", "setRecordScreen(Z)Lcom/google/android_cuttlefish/base/cvd/cuttlefish/host/commands/cvd/cli/parser/CvdConfig\$Graphics\$Builder;", 8), Function1<Boolean, Unit> {
  /**
   * The returned builder is dropped, so the call yields Unit.
   */
  override fun invoke(recordScreen: Boolean) {
    (this.receiver as Graphics.Builder).setRecordScreen(recordScreen)
  }
}

/*
 * One-argument function that writes the passed Boolean to the held Vm builder via setUseSdcard.
 */
package com.android.tools.cuttlefish.ui

import com.google.android_cuttlefish.base.cvd.cuttlefish.host.commands.cvd.cli.parser.CvdConfig

private class UseSdcardSetter(private val builder: CvdConfig.Vm.Builder) :
  Function1<Boolean, Unit> {
  override fun invoke(value: Boolean) {
    builder.setUseSdcard(value)
  }
}

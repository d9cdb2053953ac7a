/*
 * One-argument function that writes its string argument to the held Vm builder via setUuid.
 */
package com.android.tools.cuttlefish.ui

import com.google.android_cuttlefish.base.cvd.cuttlefish.host.commands.cvd.cli.parser.CvdConfig

private class UuidSetter(private val builder: CvdConfig.Vm.Builder) :
  Function1<String, Unit> {
  override fun invoke(value: String) {
    builder.setUuid(value)
  }
}

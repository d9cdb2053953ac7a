/*
 * One-argument function that stores the passed string on the held Vm builder through
 * setSetupwizardMode, returning Unit.
 */
package com.android.tools.cuttlefish.ui

import com.google.android_cuttlefish.base.cvd.cuttlefish.host.commands.cvd.cli.parser.CvdConfig

private class SetupwizardModeSetter(private val builder: CvdConfig.Vm.Builder) :
  Function1<String, Unit> {
  override fun invoke(value: String) {
    builder.setSetupwizardMode(value)
  }
}

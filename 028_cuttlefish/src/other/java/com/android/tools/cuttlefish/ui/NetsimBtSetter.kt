/*
 * One-argument function that writes the passed Boolean into the environment specification builder
 * through setNetsimBt, returning Unit.
 */
package com.android.tools.cuttlefish.ui

import com.google.android_cuttlefish.base.cvd.cuttlefish.host.commands.cvd.cli.parser.CvdConfig

private class NetsimBtSetter(private val envSpecBuilder: CvdConfig.EnvironmentSpecification.Builder) :
  Function1<Boolean, Unit> {
  override fun invoke(value: Boolean) {
    envSpecBuilder.setNetsimBt(value)
  }
}

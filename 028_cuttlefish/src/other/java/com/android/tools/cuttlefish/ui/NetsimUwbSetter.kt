/*
 * One-argument function that forwards each Boolean it receives to setNetsimUwb on the held
 * environment specification builder.
 */
package com.android.tools.cuttlefish.ui

import com.google.android_cuttlefish.base.cvd.cuttlefish.host.commands.cvd.cli.parser.CvdConfig

private class NetsimUwbSetter(private val envSpecBuilder: CvdConfig.EnvironmentSpecification.Builder) :
  Function1<Boolean, Unit> {
  override fun invoke(value: Boolean) {
    envSpecBuilder.setNetsimUwb(value)
  }
}

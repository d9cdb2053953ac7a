/*
 * One-argument function that passes its string to setHostPackage on the held common builder,
 * returning Unit.
 */
package com.android.tools.cuttlefish.ui

import com.google.android_cuttlefish.base.cvd.cuttlefish.host.commands.cvd.cli.parser.CvdConfig

private class HostPackageSetter(private val commonBuilder: CvdConfig.Common.Builder) :
  Function1<String, Unit> {
  override fun invoke(value: String) {
    commonBuilder.setHostPackage(value)
  }
}

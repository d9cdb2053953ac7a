/*
 * One-argument function that writes its string into the held build builder via setBuild, returning
 * Unit.
 */
package com.android.tools.cuttlefish.ui

import com.google.android_cuttlefish.base.cvd.cuttlefish.host.commands.cvd.cli.parser.CvdConfig

private class BuildSetter(private val builder: CvdConfig.Build.Builder) :
  Function1<String, Unit> {
  override fun invoke(value: String) {
    builder.setBuild(value)
  }
}

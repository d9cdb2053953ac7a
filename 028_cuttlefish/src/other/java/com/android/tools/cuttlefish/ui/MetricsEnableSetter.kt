/*
 * One-argument function that sets the metrics builder's enable flag to the passed Boolean via
 * setEnable.
 */
package com.android.tools.cuttlefish.ui

import com.google.android_cuttlefish.base.cvd.cuttlefish.host.commands.cvd.cli.parser.CvdConfig

private class MetricsEnableSetter(private val builder: CvdConfig.Metrics.Builder) :
  Function1<Boolean, Unit> {
  override fun invoke(value: Boolean) {
    builder.setEnable(value)
  }
}

/*
 * Zero-argument function returning the metrics builder's enable flag by delegating to getEnable.
 */
package com.android.tools.cuttlefish.ui

import com.google.android_cuttlefish.base.cvd.cuttlefish.host.commands.cvd.cli.parser.CvdConfig

private class MetricsEnableGetter(builder: CvdConfig.Metrics.Builder) :
  Function0<Boolean> by (builder::getEnable)

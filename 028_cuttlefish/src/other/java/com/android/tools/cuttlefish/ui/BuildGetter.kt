/*
 * Same delegation: each invoke calls getBuild on the bound build builder.
 */
package com.android.tools.cuttlefish.ui

import com.google.android_cuttlefish.base.cvd.cuttlefish.host.commands.cvd.cli.parser.CvdConfig

private class BuildGetter(builder: CvdConfig.Build.Builder) :
  Function0<String> by (builder::getBuild)

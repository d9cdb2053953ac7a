/*
 * Zero-argument function returning the bound build builder's build string, because invoke
 * delegates to getBuild.
 */
package com.android.tools.cuttlefish.ui

import com.google.android_cuttlefish.base.cvd.cuttlefish.host.commands.cvd.cli.parser.CvdConfig

private class BuildAltGetter(buildBuilder: CvdConfig.Build.Builder) :
  Function0<String> by (buildBuilder::getBuild)

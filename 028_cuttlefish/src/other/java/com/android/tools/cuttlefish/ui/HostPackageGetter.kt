/*
 * Zero-argument function whose invoke delegates to getHostPackage on the bound common builder.
 */
package com.android.tools.cuttlefish.ui

import com.google.android_cuttlefish.base.cvd.cuttlefish.host.commands.cvd.cli.parser.CvdConfig

private class HostPackageGetter(commonBuilder: CvdConfig.Common.Builder) :
  Function0<String> by (commonBuilder::getHostPackage)

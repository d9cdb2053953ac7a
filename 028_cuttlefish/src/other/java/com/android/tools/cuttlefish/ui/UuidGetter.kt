/*
 * Zero-argument function returning the Vm builder's uuid string through getUuid.
 */
package com.android.tools.cuttlefish.ui

import com.google.android_cuttlefish.base.cvd.cuttlefish.host.commands.cvd.cli.parser.CvdConfig

private class UuidGetter(builder: CvdConfig.Vm.Builder) :
  Function0<String> by (builder::getUuid)

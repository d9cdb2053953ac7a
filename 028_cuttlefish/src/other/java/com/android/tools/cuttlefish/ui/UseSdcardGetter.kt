/*
 * Zero-argument function returning the Vm builder's getUseSdcard flag on each invoke.
 */
package com.android.tools.cuttlefish.ui

import com.google.android_cuttlefish.base.cvd.cuttlefish.host.commands.cvd.cli.parser.CvdConfig

private class UseSdcardGetter(vmBuilder: CvdConfig.Vm.Builder) :
  Function0<Boolean> by (vmBuilder::getUseSdcard)

/*
 * Zero-argument function whose invoke returns the Vm builder's getSetupwizardMode string each
 * call.
 */
package com.android.tools.cuttlefish.ui

import com.google.android_cuttlefish.base.cvd.cuttlefish.host.commands.cvd.cli.parser.CvdConfig

private class SetupwizardModeGetter(builder: CvdConfig.Vm.Builder) :
  Function0<String> by (builder::getSetupwizardMode)

/*
 * Zero-argument function returning the environment specification builder's getNetsimBt flag on
 * each invoke.
 */
package com.android.tools.cuttlefish.ui

import com.google.android_cuttlefish.base.cvd.cuttlefish.host.commands.cvd.cli.parser.CvdConfig

private class NetsimBtGetter(envSpecBuilder: CvdConfig.EnvironmentSpecification.Builder) :
  Function0<Boolean> by (envSpecBuilder::getNetsimBt)

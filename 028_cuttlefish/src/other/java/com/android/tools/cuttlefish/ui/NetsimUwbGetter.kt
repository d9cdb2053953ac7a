/*
 * Internal zero-argument function returning the environment specification builder's getNetsimUwb
 * value on each invoke.
 */
package com.android.tools.cuttlefish.ui

import com.google.android_cuttlefish.base.cvd.cuttlefish.host.commands.cvd.cli.parser.CvdConfig

internal class NetsimUwbGetter(envBuilder: CvdConfig.EnvironmentSpecification.Builder) :
  Function0<Boolean> by (envBuilder::getNetsimUwb)

/*
 * Zero-argument function returning the common builder's group name through getGroupName.
 */
package com.android.tools.cuttlefish.ui

import com.google.android_cuttlefish.base.cvd.cuttlefish.host.commands.cvd.cli.parser.CvdConfig

private class GroupNameGetter(builder: CvdConfig.Common.Builder) :
  Function0<String> by (builder::getGroupName)

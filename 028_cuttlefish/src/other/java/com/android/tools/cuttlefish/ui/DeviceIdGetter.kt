/*
 * Exposes the streaming builder's device id as a function, read afresh from the builder on every
 * call.
 */
package com.android.tools.cuttlefish.ui

import com.google.android_cuttlefish.base.cvd.cuttlefish.host.commands.cvd.cli.parser.CvdConfig

internal class DeviceIdGetter(private val builder: CvdConfig.Streaming.Builder) : () -> String {
    override fun invoke(): String = builder.getDeviceId()
}

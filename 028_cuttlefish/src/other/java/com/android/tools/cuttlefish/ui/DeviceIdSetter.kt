/*
 * Adapts the streaming builder's device id setter into a String-to-Unit function, ignoring any
 * value the setter returns.
 */
package com.android.tools.cuttlefish.ui

import com.google.android_cuttlefish.base.cvd.cuttlefish.host.commands.cvd.cli.parser.CvdConfig

internal class DeviceIdSetter(private val builder: CvdConfig.Streaming.Builder) : (String) -> Unit {
    override fun invoke(value: String) {
        builder.setDeviceId(value)
    }
}

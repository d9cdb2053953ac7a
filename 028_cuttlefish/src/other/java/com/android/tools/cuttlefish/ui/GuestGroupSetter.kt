/*
 * Stores a given string as the vsock builder's guest group, changing the builder held since
 * construction, and returns nothing.
 */
package com.android.tools.cuttlefish.ui

import com.google.android_cuttlefish.base.cvd.cuttlefish.host.commands.cvd.cli.parser.CvdConfig

internal class GuestGroupSetter(private val builder: CvdConfig.Vsock.Builder) : (String) -> Unit {
    override fun invoke(value: String) {
        builder.setGuestGroup(value)
    }
}

/*
 * Returns the vsock builder's guest group string each time it is called, holding no copy itself.
 */
package com.android.tools.cuttlefish.ui

import com.google.android_cuttlefish.base.cvd.cuttlefish.host.commands.cvd.cli.parser.CvdConfig

internal class GuestGroupGetter(private val builder: CvdConfig.Vsock.Builder) : () -> String {
    override fun invoke(): String = builder.getGuestGroup()
}

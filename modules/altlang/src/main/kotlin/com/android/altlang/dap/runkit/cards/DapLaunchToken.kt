package com.android.altlang.dap.runkit.cards

/** A `$NAME` placeholder a card set offers, resolved when the session launches. */
class DapLaunchToken(val name: String, val description: String, val resolve: () -> String?)

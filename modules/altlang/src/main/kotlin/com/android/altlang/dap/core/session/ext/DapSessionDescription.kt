package com.android.altlang.dap.core.session.ext

/** What a session is, for the user: its name, adapter and request. */
data class DapSessionDescription(val sessionName: String, val adapterId: String, val request: String)

package com.android.altlang.dap.core.session.ext

/** What a participant adds to the session's frames and values: where the values are shown inline. */
data class DapValueTreeServices(val inlineValues: DapInlineValues? = null)

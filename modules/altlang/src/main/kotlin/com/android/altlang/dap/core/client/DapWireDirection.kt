package com.android.altlang.dap.core.client

/** Which way a protocol message went: OUTGOING from the IDE to the adapter, INCOMING from the adapter. */
enum class DapWireDirection { OUTGOING, INCOMING }

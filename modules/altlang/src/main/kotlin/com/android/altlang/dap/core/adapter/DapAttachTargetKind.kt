package com.android.altlang.dap.core.adapter

/** What an attach request names its process by: its id, its executable's name, or a debug server's endpoint. */
enum class DapAttachTargetKind { PROCESS_ID, PROCESS_NAME, ENDPOINT }

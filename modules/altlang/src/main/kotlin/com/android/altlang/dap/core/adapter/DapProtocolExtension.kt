package com.android.altlang.dap.core.adapter

/**
 * Messages an adapter sends beyond the Debug Adapter Protocol: an object whose `@JsonNotification` and `@JsonRequest`
 * methods (org.eclipse.lsp4j.jsonrpc.services) take them, served beside the protocol's own events on the session's
 * connection.
 */
interface DapProtocolExtension

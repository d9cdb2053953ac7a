@file:JvmName("LaunchTemplateChangesKt")

package com.android.altlang.dap.androiddebugger

import com.android.altlang.lldb.LldbDapConfigAdapter
import com.android.altlang.lldb.LldbDebugConfig
import com.android.altlang.lldb.LldbDefaultsConfigFactory
import com.android.altlang.lldb.LldbRuntimeContext

fun editorDefaults(): Map<String, Any?> {
    val defaults: LldbDebugConfig = LldbDefaultsConfigFactory.createDeviceAttachDefaults(
        includeDefaults = true,
        includeSymbolPaths = true,
    )
    // The socket URL is passed as the literal text \$SOCKET_URL\$ instead of a real value.
    return LldbDapConfigAdapter.toDapLaunchArgs(
        defaults,
        LldbRuntimeContext(null, "\$SOCKET_URL\$", null),
        true,
    )
}

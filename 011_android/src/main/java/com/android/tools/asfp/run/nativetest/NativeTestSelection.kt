package com.android.tools.asfp.run.nativetest

import com.android.altlang.dap.targets.DapTargetId
import com.android.altlang.dap.targets.DapTargetSelection
import com.android.tools.asfp.debug.dap.soong.NativeTestMachine

/** Which module's tests to run, on which machine, and how to filter them. */
internal data class NativeTestSelection(
    /** Soong module name. */
    val module: String,
    val machine: NativeTestMachine,
    val filter: NativeTestFilter,
) {
    /** This selection as a DAP target of the `asfp` provider. */
    fun toDap(): DapTargetSelection =
        DapTargetSelection(
            DapTargetId("asfp", module),
            // The filter key is left out when the filter has no axis value.
            buildMap {
                // The machine key is always written first; only the filter key is optional.
                put("machine", machine.id)
                filter.axisValue?.let { put("filter", it) }
            },
        )
}

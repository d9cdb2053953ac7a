/*
 * Checks that a device attach turns a symbols folder into lldb-dap init commands: select the
 * remote Android platform, then append the folder, single-quoted, to the debug file search paths.
 */
package com.android.altlang.lldb

import org.junit.jupiter.api.Test
import java.nio.file.Path
import kotlin.test.assertEquals

/** LLDB setups put into lldb-dap's request arguments. */
class LldbDapConfigAdapterTest {
  @Test
  fun `device attach searches the debug dylibs folder for symbols`() {
    val symbols = Path.of("out", "symbols")
    val args = LldbDapConfigAdapter.createDeviceAttachDapArgs(
      null, null, null, false, emptyList(), emptyList(), emptyMap(), symbols, emptyMap(), emptyList(), emptyList(), false,
    )
    assertEquals(
      listOf("platform select remote-android", "settings append target.debug-file-search-paths '$symbols'"),
      args["initCommands"],
    )
  }
}

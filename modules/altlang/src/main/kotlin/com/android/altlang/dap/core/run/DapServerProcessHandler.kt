package com.android.altlang.dap.core.run

/** An adapter program the IDE starts itself ([DapAdapterLauncher.spawn]), from its descriptor's command line. */
class DapServerProcessHandler(process: Process) : DapAdapterProcessHandler(process)

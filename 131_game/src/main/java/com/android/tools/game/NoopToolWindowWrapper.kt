package com.android.tools.game

import com.android.tools.idea.profilers.ToolWindowWrapper

/** The profiler is shown in a [FakeToolWindow], not in a tool window of the IDE: nothing to wrap. */
class NoopToolWindowWrapper : ToolWindowWrapper

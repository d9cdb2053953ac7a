// Stand-in for the IDE's com.android.tools.idea.profilers.ToolWindowWrapper: what the profiler window is shown in.
package com.android.tools.idea.profilers

interface ToolWindowWrapper

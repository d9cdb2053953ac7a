package com.android.tools.game

import com.android.tools.game.protos.StartProfilingRequest

interface ProfilerService : WindowService {
  /** Profiles the request's application on its device in the request's window. */
  fun startProfiler(request: StartProfilingRequest)
}

package com.android.tools.profiler.tasks.frame.replay

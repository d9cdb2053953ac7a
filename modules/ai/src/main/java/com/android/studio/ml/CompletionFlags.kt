package com.android.studio.ml

/** Per-model switches of the inline completion; the defaults leave every switch as the completion code sets it. */
interface CompletionFlags

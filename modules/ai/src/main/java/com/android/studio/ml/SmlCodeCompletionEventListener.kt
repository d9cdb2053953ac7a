package com.android.studio.ml

import java.util.EventListener

/** Hears what becomes of inline completions (shown, accepted ...), for the model provider's metrics. */
interface SmlCodeCompletionEventListener : EventListener

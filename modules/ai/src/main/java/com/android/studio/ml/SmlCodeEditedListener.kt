package com.android.studio.ml

/** Hears of the user's edits to code that a model wrote, for the model provider's metrics. */
interface SmlCodeEditedListener

package com.google.studiobot.datamodel.models

/** How a model is asked to answer. */
typealias GenerationConfig = com.android.tools.idea.studiobot.GenerationConfig

/** What a model is and who provides it. */
typealias ModelConfig = com.android.tools.idea.studiobot.ModelConfig

/** A function the model may call. */
typealias ToolFunction = com.android.tools.idea.studiobot.prompts.Prompt.Function

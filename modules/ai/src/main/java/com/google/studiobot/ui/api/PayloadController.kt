package com.google.studiobot.ui.api

/** What a [ToolPayloadRenderer] keeps for one shown tool call beside its payload. */
interface PayloadController

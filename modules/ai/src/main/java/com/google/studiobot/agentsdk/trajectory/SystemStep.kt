package com.google.studiobot.agentsdk.trajectory

/** The system prompt. */
interface SystemStep : TextBaseStep

package com.google.studiobot.agentsdk.trajectory

/** Context the IDE adds for the model before a query. */
interface ContextStep : TextBaseStep

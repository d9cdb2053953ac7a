package com.google.studiobot.agentsdk.trajectory

/** How much a log step to the user matters. */
enum class Severity { INFO, WARNING, ERROR }

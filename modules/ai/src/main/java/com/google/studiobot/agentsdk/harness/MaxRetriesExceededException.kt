package com.google.studiobot.agentsdk.harness

/** A run gave up: its model requests failed more often than its run configuration allows. */
class MaxRetriesExceededException(message: String) : RuntimeException(message)

package com.google.tools.intellij.aiplugin.tier

/** The account has neither a current tier nor a default tier it may be onboarded to. */
class NoTiersAvailableException : Exception("No tier is available for this account.")

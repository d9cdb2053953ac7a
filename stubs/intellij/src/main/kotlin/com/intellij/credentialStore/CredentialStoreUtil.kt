// Stand-in for the IntelliJ Platform's com.intellij.credentialStore.generateServiceName: the name a secret is stored under.
package com.intellij.credentialStore

fun generateServiceName(subsystem: String, key: String): String = "IntelliJ Platform $subsystem — $key"

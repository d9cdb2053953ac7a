// Stand-in for the IntelliJ Platform's com.intellij.openapi.components.RoamingType (settings are never shared by this host).
package com.intellij.openapi.components

enum class RoamingType { DEFAULT, DISABLED }

// Stand-in for CIDR's com.jetbrains.cidr.lang.workspace.OCVariant: the variant axes of a resolve configuration.
package com.jetbrains.cidr.lang.workspace

data class OCVariant(val values: List<String>)

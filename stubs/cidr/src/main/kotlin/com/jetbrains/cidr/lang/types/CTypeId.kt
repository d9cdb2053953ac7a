// Stand-in for CIDR's com.jetbrains.cidr.lang.types.CTypeId: the built-in C types (those read here).
package com.jetbrains.cidr.lang.types

enum class CTypeId { FLOAT, DOUBLE }

// Stand-in for CIDR's com.jetbrains.cidr.lang.types.OCNumericType: an integer or floating-point type.
package com.jetbrains.cidr.lang.types

abstract class OCNumericType : OCType()

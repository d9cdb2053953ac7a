// Stand-in for CIDR's com.jetbrains.cidr.lang.psi.OCLiteralExpression: a literal, e.g. a string literal.
package com.jetbrains.cidr.lang.psi

interface OCLiteralExpression : OCExpression

// Stand-in for CIDR's com.jetbrains.cidr.lang.psi.OCExpression: a C/C++ expression.
package com.jetbrains.cidr.lang.psi

interface OCExpression : OCElement

// Stand-in for CIDR's com.jetbrains.cidr.lang.psi.OCReferenceExpression: a name used as an expression, e.g. `cls`.
package com.jetbrains.cidr.lang.psi

interface OCReferenceExpression : OCExpression

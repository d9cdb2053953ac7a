// Stand-in for CIDR's com.jetbrains.cidr.lang.psi.OCMacroCall: a use of a preprocessor macro.
package com.jetbrains.cidr.lang.psi

interface OCMacroCall : OCElement

// Stand-in for lint's com.android.tools.lint.detector.api.Desugaring: the language features a build desugars.
package com.android.tools.lint.detector.api

enum class Desugaring { LAMBDAS, METHOD_REFERENCES, TRY_WITH_RESOURCES, INTERFACE_METHODS, JAVA_8_LIBRARY }

/*
 * Names the role in which a module's classpath jar candidates are gathered.
 */
package com.android.tools.asfp.soong.render

enum class JarRole { ROOT, STATIC, LIBS, AAR, TOOLING }

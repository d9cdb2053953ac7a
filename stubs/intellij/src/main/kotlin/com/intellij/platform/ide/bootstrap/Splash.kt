// Stand-in for the IntelliJ Platform's com.intellij.platform.ide.bootstrap splash functions: the stand-in shows no splash.
package com.intellij.platform.ide.bootstrap

fun hideSplash() {}

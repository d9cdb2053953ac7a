// Stand-in for the IntelliJ Platform's com.intellij.openapi.actionSystem.DataProvider: a component's data by id.
package com.intellij.openapi.actionSystem

fun interface DataProvider {
  fun getData(dataId: String): Any?
}

// Stand-in for the IntelliJ Platform's com.intellij.util.graph.Graph: nodes and the edges going out of each.
package com.intellij.util.graph

interface Graph<Node> {
  val nodes: Collection<Node>

  fun getOut(node: Node): Iterator<Node>
}

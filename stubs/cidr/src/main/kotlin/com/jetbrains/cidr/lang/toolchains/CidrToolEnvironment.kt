// Stand-in for CIDR's com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment: the environment compilers are asked in.
package com.jetbrains.cidr.lang.toolchains

class CidrToolEnvironment {
  val environment: Map<String, String> = System.getenv()
}

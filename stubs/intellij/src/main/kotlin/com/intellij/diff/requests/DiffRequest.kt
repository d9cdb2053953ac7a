// Stand-in for the IntelliJ Platform's com.intellij.diff.requests.DiffRequest: what a diff viewer shows; options ride
// on it as user data.
package com.intellij.diff.requests

import com.intellij.openapi.util.UserDataHolderBase

abstract class DiffRequest : UserDataHolderBase()

// Stand-in for the IntelliJ Platform's com.intellij.openapi.projectRoots.SdkAdditionalData: what an SDK type keeps
// beside an SDK's home and roots.
package com.intellij.openapi.projectRoots

interface SdkAdditionalData

// Stand-in for the SDK repository library's com.android.repository.api.ProgressRunner.
package com.android.repository.api

interface ProgressRunner

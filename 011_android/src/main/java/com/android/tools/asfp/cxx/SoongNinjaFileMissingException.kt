package com.android.tools.asfp.cxx

import java.io.IOException
import java.nio.file.Path

/** Thrown when the Soong Ninja file does not exist. */
class SoongNinjaFileMissingException(val ninjaFile: Path) :
  IOException("Soong Ninja file does not exist: $ninjaFile")

/*
 * Implements ArchiveProgramResourceProvider.ZipFileSupplier for one fixed Path: every open() call
 * runs a static ArchiveProgramResourceProvider helper on that path and returns its ZipFile.
 */
package com.android.tools.r8;

import java.nio.file.Path;
import java.util.zip.ZipFile;

// ArchiveProgramResourceProvider::_lambda$S_Ym9ydC4LYxeRnG58TBFDFokRA
public final class _$$Lambda$ArchiveProgramResourceProvider$S_Ym9ydC4LYxeRnG58TBFDFokRA
    implements ArchiveProgramResourceProvider.ZipFileSupplier {
  public final Path f$0;

  public _$$Lambda$ArchiveProgramResourceProvider$S_Ym9ydC4LYxeRnG58TBFDFokRA(Path path) {
    this.f$0 = path;
  }

  @Override
  public final ZipFile open() {
    // Nothing is cached, so each call runs the helper again and returns whatever it yields that
    // time.
    return ArchiveProgramResourceProvider._lambda$S_Ym9ydC4LYxeRnG58TBFDFokRA(this.f$0);
  }
}

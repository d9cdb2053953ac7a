/*
 * Implements ArchiveProgramResourceProvider.a by passing each archive entry's origin and input
 * stream to a static ArchiveProgramResourceProvider helper, together with a provider and two lists
 * fixed at construction.
 */
package com.android.tools.r8;

import com.android.tools.r8.origin.ArchiveEntryOrigin;

import java.io.InputStream;
import java.util.List;

// ArchiveProgramResourceProvider::_lambda$EnrrtJptyjvIP6yQIzTe_8mkTgQ
public final class _$$Lambda$ArchiveProgramResourceProvider$EnrrtJptyjvIP6yQIzTe_8mkTgQ
    implements ArchiveProgramResourceProvider.a {
  public final ArchiveProgramResourceProvider f$0;
  public final List f$1;
  public final List f$2;

  public _$$Lambda$ArchiveProgramResourceProvider$EnrrtJptyjvIP6yQIzTe_8mkTgQ(ArchiveProgramResourceProvider provider, List list, List list1) {
    this.f$0 = provider;
    this.f$1 = list;
    this.f$2 = list1;
  }

  @Override
  public final void a(ArchiveEntryOrigin archiveEntryOrigin, InputStream arg) {
    // The helper receives its arguments in this order: provider, first list, second list, entry
    // origin, then stream; swapping the two lists would not be caught by the compiler because both
    // are raw List.
    ArchiveProgramResourceProvider._lambda$EnrrtJptyjvIP6yQIzTe_8mkTgQ(f$0, f$1, f$2, archiveEntryOrigin, arg);
  }
}

/*
 * Consumer bound to a g.b, a DiagnosticsHandler, a mappinginformation b and an int; each accepted
 * b is forwarded with all four captured values to a static helper on g.b.
 */
package com.android.tools.r8.naming;

import com.android.tools.r8.DiagnosticsHandler;

import java.util.function.Consumer;

public final class _$$Lambda$g$b$pTC2baaDHShhfwDXEcI_wD6vTO0 implements Consumer {
  public final /* synthetic */ g.b f$0;
  public final /* synthetic */ DiagnosticsHandler f$1;
  public final /* synthetic */ com.android.tools.r8.naming.mappinginformation.b f$2;
  public final /* synthetic */ int f$3;

  public /* synthetic */ _$$Lambda$g$b$pTC2baaDHShhfwDXEcI_wD6vTO0(
      g.b owner, DiagnosticsHandler diagnosticsHandler, com.android.tools.r8.naming.mappinginformation.b item, int i) {
    this.f$0 = owner;
    this.f$1 = diagnosticsHandler;
    this.f$2 = item;
    this.f$3 = i;
  }

  public final void accept(Object obj) {
    // The captured f$2 and the accepted element share the type b, so the helper gets two values of
    // that type: the captured one first, after the int, then the incoming one last.
    g.b._lambda$pTC2baaDHShhfwDXEcI_wD6vTO0(
        this.f$0, this.f$1, this.f$2, this.f$3, (com.android.tools.r8.naming.mappinginformation.b) obj);
  }
}

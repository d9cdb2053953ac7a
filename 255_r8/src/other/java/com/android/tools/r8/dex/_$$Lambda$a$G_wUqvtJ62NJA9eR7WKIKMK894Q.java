/*
 * Runnable that holds an n value and an F.b value and, only when run, passes both to a static
 * helper of a.
 */
package com.android.tools.r8.dex;

public final class _$$Lambda$a$G_wUqvtJ62NJA9eR7WKIKMK894Q implements Runnable {
    public final com.android.tools.r8.n f$0;
    public final com.android.tools.r8.graph.F.b f$1;

    public _$$Lambda$a$G_wUqvtJ62NJA9eR7WKIKMK894Q(com.android.tools.r8.n owner, com.android.tools.r8.graph.F.b builder) {
        this.f$0 = owner;
        this.f$1 = builder;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Nothing runs at construction; each run call repeats the helper call with the same two
        // captured objects.
        a._lambda$G_wUqvtJ62NJA9eR7WKIKMK894Q(this.f$0, this.f$1);
    }
}

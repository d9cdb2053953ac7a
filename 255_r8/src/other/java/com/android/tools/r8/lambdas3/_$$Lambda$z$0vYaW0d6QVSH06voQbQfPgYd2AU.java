/*
 * Consumer that calls a static helper of z with the z held since construction and each accepted
 * item cast to X1.
 */
package com.android.tools.r8.lambdas3;

import com.android.tools.r8.graph.X1;

import java.util.function.Consumer;

public final class _$$Lambda$z$0vYaW0d6QVSH06voQbQfPgYd2AU implements Consumer {
  public final z f$0;

  public _$$Lambda$z$0vYaW0d6QVSH06voQbQfPgYd2AU(z owner) {
    f$0 = owner;
  }

  @Override public final void accept(Object p1) {
    z._lambda$0vYaW0d6QVSH06voQbQfPgYd2AU(f$0, (X1) p1);
  }
}

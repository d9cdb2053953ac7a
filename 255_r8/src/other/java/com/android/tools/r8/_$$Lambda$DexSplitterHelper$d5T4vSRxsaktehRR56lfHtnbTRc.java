/*
 * Implements a0.a for a DexSplitterHelper step: run() passes a D8Command, a FeatureClassMapping,
 * two strings and an ExecutorService, all stored at construction, to a static DexSplitterHelper
 * helper.
 */
package com.android.tools.r8;

import com.android.tools.r8.utils.FeatureClassMapping;
import com.android.tools.r8.utils.a0;

import java.util.concurrent.ExecutorService;

// DexSplitterHelper::_lambda$d5T4vSRxsaktehRR56lfHtnbTRc
public final class _$$Lambda$DexSplitterHelper$d5T4vSRxsaktehRR56lfHtnbTRc implements a0.a {
  public final D8Command f$0;
  public final FeatureClassMapping f$1;
  public final String f$2;
  public final String f$3;
  public final ExecutorService f$4;

  public _$$Lambda$DexSplitterHelper$d5T4vSRxsaktehRR56lfHtnbTRc(D8Command command, FeatureClassMapping mapping, String string, String string2, ExecutorService service) {
    this.f$0 = command;
    this.f$1 = mapping;
    this.f$2 = string;
    this.f$3 = string2;
    this.f$4 = service;
  }

  @Override
  public final void run() {
    // The two strings share a type, so their order here must match the helper's parameters; the
    // compiler cannot catch a swap. Each run() repeats the call with the same five values.
    DexSplitterHelper._lambda$d5T4vSRxsaktehRR56lfHtnbTRc(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4);
  }
}

// Stand-in for the IDE's server-flag message StudioUserTiers (a host message, not rebuilt): per tier id, the name and
// upgrade message the IDE shows.
package com.android.tools.idea.serverflags.protos;

import java.util.Collections;
import java.util.Map;

public final class StudioUserTiers {
  private static final StudioUserTiers DEFAULT_INSTANCE = new StudioUserTiers(Collections.emptyMap());
  private final Map<String, TierMetadata> tiers;

  public StudioUserTiers(Map<String, TierMetadata> tiers) { this.tiers = tiers; }

  public static StudioUserTiers getDefaultInstance() { return DEFAULT_INSTANCE; }

  public Map<String, TierMetadata> getTiersMap() { return tiers; }

  public static final class TierMetadata {
    private final String displayName;
    private final String upgradeMessage;

    public TierMetadata(String displayName, String upgradeMessage) {
      this.displayName = displayName;
      this.upgradeMessage = upgradeMessage;
    }

    public String getDisplayName() { return displayName; }

    public String getUpgradeMessage() { return upgradeMessage; }
  }
}

package de.dranovia.test.tiger.canopy.client.dto;

import de.dranovia.test.tiger.canopy.client.config.MatchType;

import jakarta.validation.constraints.NotBlank;

/** Request body for adding a single proxied host. */
public record AddProxiedHostRequest(@NotBlank String host,
                                    MatchType matchType,
                                    String tigerProxyUrl) {

  /** Convenience constructor without a dedicated proxy URL (tigerProxyUrl = null). */
  public AddProxiedHostRequest(String host, MatchType matchType) {
    // Passes null for tigerProxyUrl; @NotBlank on host is enforced only when a validator runs, not
    // here.
    this(host, matchType, null);
  }
}

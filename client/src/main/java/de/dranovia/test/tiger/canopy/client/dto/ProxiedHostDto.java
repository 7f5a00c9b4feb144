package de.dranovia.test.tiger.canopy.client.dto;

import de.dranovia.test.tiger.canopy.client.config.MatchType;

/** A proxied host as the API reports it; the fields of the request that added it. */
public record ProxiedHostDto(String host, MatchType matchType, String tigerProxyUrl) {}

package de.dranovia.test.tiger.canopy.client.config;

/**
 * Determines how a host string is matched against server names.
 */
public enum MatchType {
  /** Matches only the exact host name. */
  EXACT,
  /** Matches any subdomain: {@code example.com} matches {@code foo.example.com}. */
  SUFFIX
}

package de.dranovia.test.tiger.canopy.client.config;

/**
 * Controls how Canopy manages routing for proxied hosts.
 */
public enum ControlMode {
  /** No automatic route management. */
  NONE,
  /** One route per proxied host. */
  ROUTE_PER_HOST
}

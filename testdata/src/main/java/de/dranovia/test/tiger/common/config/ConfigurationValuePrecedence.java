package de.dranovia.test.tiger.common.config;

/**
 * Where a configuration value comes from. Values read at the same precedence replace earlier
 * values of the same key.
 */
public enum ConfigurationValuePrecedence {
  DEFAULTS
}

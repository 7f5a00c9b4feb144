package de.dranovia.test.tiger.common.config;

import lombok.Value;

/** One part of a dotted configuration key. */
@Value
public class TigerConfigurationKeyString {
  String value;
}

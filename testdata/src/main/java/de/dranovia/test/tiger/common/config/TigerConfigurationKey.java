package de.dranovia.test.tiger.common.config;

import java.util.Arrays;
import java.util.List;

/** A configuration key as its parts: "a.b" has the parts "a" and "b". */
public class TigerConfigurationKey {

  private final List<TigerConfigurationKeyString> parts;

  public TigerConfigurationKey(String... parts) {
    this.parts = Arrays.stream(parts).map(TigerConfigurationKeyString::new).toList();
  }

  public int size() {
    return parts.size();
  }

  public TigerConfigurationKeyString get(int index) {
    return parts.get(index);
  }
}

package de.dranovia.rbellogger.data.core;

import lombok.Value;

/** Gives an element its value. */
@Value(staticConstructor = "of")
public class RbelValueFacet {
  Object value;
}

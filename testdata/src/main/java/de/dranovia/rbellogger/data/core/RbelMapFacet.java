/*
 * Holds the child map that RbelElement reads; @Value fixes the reference, but entries are still
 * added through getChildNodes().
 */
package de.dranovia.rbellogger.data.core;

import de.dranovia.rbellogger.data.RbelElement;
import de.dranovia.rbellogger.data.RbelMultiMap;

import lombok.Value;

/** Gives an element its children. */
@Value
public class RbelMapFacet {
  RbelMultiMap<RbelElement> childNodes;
}

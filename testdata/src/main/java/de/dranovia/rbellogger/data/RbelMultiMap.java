package de.dranovia.rbellogger.data;

import java.util.LinkedHashMap;

/** The children of an element by key, in the order they were added. */
public class RbelMultiMap<V> extends LinkedHashMap<String, V> {}

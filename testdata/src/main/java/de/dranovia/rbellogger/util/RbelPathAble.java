package de.dranovia.rbellogger.util;

/** A node that knows its place in a tree. */
public interface RbelPathAble {

  /** The dotted keys from the root to this node, such as "patients.pat1"; empty for the root. */
  String findNodePath();
}

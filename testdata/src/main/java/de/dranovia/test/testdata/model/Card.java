package de.dranovia.test.testdata.model;

import lombok.Data;

/** A card, known by its ICCSN. */
@Data
public class Card {
  private String iccsn;
}

package de.dranovia.test.testdata.model;

import java.util.List;

import lombok.Data;

/** A health care provider and its cards. */
@Data
public class Hcp {
  private List<Card> cards;
}

package de.dranovia.test.testdata.model;

import java.util.List;

import lombok.Data;

/** A health care provider institution and its cards. */
@Data
public class Hcpi {
  private List<Card> cards;
}

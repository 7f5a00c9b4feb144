package de.dranovia.test.testdata.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Data;

/** A patient: aliases, person data (written "persondata" in the test data) and cards. */
@Data
public class Patient {
  private List<String> alias;

  @JsonProperty("persondata")
  private PersonData personData;

  private List<Card> cards;
}

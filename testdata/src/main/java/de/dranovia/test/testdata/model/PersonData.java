package de.dranovia.test.testdata.model;

import lombok.Data;

/** A patient's KVNR and the id of the patient's insurance. */
@Data
public class PersonData {
  private String kvnr;
  private String insurance;
}

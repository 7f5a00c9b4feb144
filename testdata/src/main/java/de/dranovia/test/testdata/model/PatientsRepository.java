package de.dranovia.test.testdata.model;

import java.util.Map;

import lombok.Data;

/** All patients by id. */
@Data
public class PatientsRepository {
  private Map<String, Patient> patients;
}

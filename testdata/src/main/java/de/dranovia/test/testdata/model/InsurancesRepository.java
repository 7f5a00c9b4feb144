package de.dranovia.test.testdata.model;

import java.util.Map;

import lombok.Data;

/** All insurances by id. */
@Data
public class InsurancesRepository {
  private Map<String, Object> insurances;
}

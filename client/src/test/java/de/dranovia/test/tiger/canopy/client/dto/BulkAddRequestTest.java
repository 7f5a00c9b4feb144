/*
 * Validates bulk add requests with the default Jakarta Bean Validation validator. An empty host
 * list and a blank host each give exactly one violation, and the test checks its property path; a
 * valid request gives none.
 */
package de.dranovia.test.tiger.canopy.client.dto;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dranovia.test.tiger.canopy.client.config.MatchType;

import jakarta.validation.ConstraintViolation;
import jakarta.validation.Validation;
import jakarta.validation.Validator;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class BulkAddRequestTest {

  private final Validator validator = Validation.buildDefaultValidatorFactory().getValidator();

  @Test
  void emptyListAndBlankHostAreViolationsAndAGoodRequestIsNot() {
    assertEquals("hosts", onlyPath(validator.validate(new BulkAddRequest(List.of()))));
    var blankHost = new BulkAddRequest(List.of(new AddProxiedHostRequest(" ", MatchType.EXACT)));
    assertEquals("hosts[0].host", onlyPath(validator.validate(blankHost)));
    var good = new BulkAddRequest(List.of(new AddProxiedHostRequest("example.com", MatchType.SUFFIX)));
    assertEquals(Set.of(), validator.validate(good));
  }

  /**
   * Asserts exactly one violation and returns its property path, such as "hosts[0].host" for the
   * host of the first entry; if there are zero or two violations, the size assertion fails first.
   */
  private static String onlyPath(Set<ConstraintViolation<BulkAddRequest>> violations) {
    assertEquals(1, violations.size());
    return violations.iterator().next().getPropertyPath().toString();
  }
}

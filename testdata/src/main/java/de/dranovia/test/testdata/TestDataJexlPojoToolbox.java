package de.dranovia.test.testdata;

import de.dranovia.test.testdata.exceptions.NoSuchTestDataException;
import de.dranovia.test.testdata.exceptions.TestDataInitializationException;
import de.dranovia.test.testdata.model.InsurancesRepository;
import de.dranovia.test.testdata.model.Patient;
import de.dranovia.test.testdata.model.PatientsRepository;
import de.dranovia.test.tiger.common.config.TigerGlobalConfiguration;
import de.dranovia.test.tiger.common.pki.TigerPkiIdentity;

import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

/**
 * Registered as the JEXL namespace "pojo". Patient lookups resolve placeholders in their
 * arguments. The pki methods pass their arguments on unresolved.
 */
@Slf4j
public class TestDataJexlPojoToolbox {

  PkiRepository pkiRepository = new PkiRepository();

  /**
   * Returns a patient found by patient id.
   *
   * <p>Example:
   *
   * <pre>
   * ${pojo.patient("pat1")}
   * </pre>
   *
   * @param id Tiger patient id
   * @return patient object
   */
  public Patient patient(String id) {
    // Binds the configuration subtree testdata.patients.<resolved id>. The id is resolved a second
    // time for the error message.
    return TigerGlobalConfiguration.instantiateConfigurationBean(Patient.class, "testdata", "patients", resolve(id))
        .orElseThrow(
            () -> new NoSuchTestDataException("Unable to find any patient with id " + resolve(id)));
  }

  /**
   * Returns a patient identified by his patient alias id.
   *
   * <p>Example:
   *
   * <pre>
   * ${pojo.alias("green")}
   * </pre>
   *
   * @param alias Tiger patient alias id
   * @return a matching patient
   */
  public Patient alias(String alias) {
    final String resolvedAlias = resolve(alias);
    final PatientsRepository patients = getPatientsRepository();
    // An alias matches when the patient's alias contains the resolved value. If several patients
    // match, any one of them is returned.
    return find(patients.getPatients().values().stream(), patient -> patient.getAlias().contains(resolvedAlias))
            .orElseThrow(
                () ->
                    new NoSuchTestDataException("Unable to find any patient with alias " + resolvedAlias));
  }

  /**
   * Returns a patient identified by his KVNR.
   *
   * <p>Example:
   *
   * <pre>
   * ${pojo.kvnr("X110511416")}
   * </pre>
   *
   * @param kvnr Tiger patient KVNR
   * @return a matching patient
   */
  public Patient kvnr(String kvnr) {
    final String resolvedKvnr = resolve(kvnr);
    final PatientsRepository patients = getPatientsRepository();
    // A KVNR must match exactly.
    return find(patients.getPatients().values().stream(), patient -> patient.getPersonData().getKvnr().equals(resolvedKvnr))
            .orElseThrow(
                () ->
                    new NoSuchTestDataException("Unable to find any patient with kvnr " + resolvedKvnr));
  }

  /**
   * Returns a Rbel PKI identity by its ICCSN.
   *
   * <p>Example:
   *
   * <pre>
   * ${pojo.pkiByIccsn('8008310034025923899')}
   * </pre>
   *
   * @param iccsn ICCSN of card to return
   * @return PKI identity
   */
  public TigerPkiIdentity pkiByIccsn(String iccsn) {
    return pkiRepository.getIdentityByIccsn(iccsn);
  }

  /**
   * Returns a Rbel PKI identity by its ICCSN.
   *
   * <p>Example:
   *
   * <pre>
   * ${pojo.pkiByIccsn('8008310034025923899')}
   * </pre>
   *
   * @param iccsn ICCSN of card to return
   * @return PKI identity
   */
  public TigerPkiIdentity pkiByIccsn(
      String iccsn, String pkiType, String variant) {
    // PkiType.valueOf is case-sensitive and throws IllegalArgumentException for an unknown name
    // such as "c_hp_aut_e256".
    return pkiRepository.getIdentityByIccsn(
        iccsn, PkiRepository.PkiType.valueOf(pkiType), variant);
  }

  /**
   * Returns a Rbel PKI identity by its Telematik id.
   *
   * <p>Example:
   *
   * <pre>
   * ${pojo.pkiByTelematikId('80080100010000000000')}
   * </pre>
   *
   * @param telematikId Telematik id of card to return
   * @return PKI identity
   */
  public TigerPkiIdentity pkiByTelematikId(String telematikId) {
    return pkiRepository.getIdentitiesViaTelematikId(telematikId);
  }

  /**
   * Returns a Rbel PKI identity by its Telematik id.
   *
   * <p>Example:
   *
   * <pre>
   * ${pojo.pkiByTelematikId('80080100010000000000')}
   * </pre>
   *
   * @param telematikId Telematik id of card to return
   * @param pkiType of the certificate, e.g. C_HP_AUT_E256 or C_HP_AUT_R2048
   * @param variant of the certificate, e.g. EXPIRED, REVOKED etc.
   * @return PKI identity
   */
  public TigerPkiIdentity pkiByTelematikId(
      String telematikId, String pkiType, String variant) {
    return pkiRepository.getIdentitiesViaTelematikId(
        telematikId, PkiRepository.PkiType.valueOf(pkiType), variant);
  }


  /**
   * findAny gives no order among several matches.
   */
  private Optional<Patient> find(Stream<Patient> patients, Predicate<Patient> filterFunc) {
    return patients
        .filter(filterFunc)
        .findAny();
  }

  /**
   * The repository is instantiated from configuration again on every call.
   */
  public static PatientsRepository getPatientsRepository() {
    return TigerGlobalConfiguration.instantiateConfigurationBean(PatientsRepository.class, "testdata")
        .orElseThrow(
            () -> new TestDataInitializationException("Unable to initialize patient repository!"));
  }

  public static InsurancesRepository getInsurancesRepository() {
    return TigerGlobalConfiguration.instantiateConfigurationBean(InsurancesRepository.class, "testdata")
        .orElseThrow(
            () ->
                new TestDataInitializationException("Unable to initialize insurances repository!"));
  }

  private String resolve(String rbelPath) {
    return TigerGlobalConfiguration.resolvePlaceholders(rbelPath);
  }
}

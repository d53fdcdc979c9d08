/*
 * Runs Validator against a PostgreSQL database named test on the local machine, as user postgres,
 * with the signature library target/semnaturi.jar. init builds the schema from the /a4200.sql
 * resource and registers the AMEF NUI with the certificate of key "amef". pachet writes the days
 * archive, the signed master and a configuration file, then sets dec.config, which fara clears
 * after each test. Tests check the return code, the trace file and row counts.
 */
package galnenix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Rularea pe server: PostgreSQL de pe aceasta masina (baza test), biblioteca de semnaturi din target/semnaturi.jar. */
class ValidatorServerTest
{
  /**
   * Fixed host, port and database, which must already exist.
   */
  static final String URL = "jdbc:postgresql://127.0.0.1:5432/test";
  /**
   * Gives the conAmefBonuri connection; a test passes "" instead to get the missing-parameter
   * error.
   */
  static final String BD = "conAmefBonuri.url=" + URL + "\nconAmefBonuri.user=postgres\n";
  @TempDir static Path chei;
  /**
   * alta is a second key whose certificate is never registered.
   */
  static KeyStore.PrivateKeyEntry cheie, alta;
  static Connection db;
  @TempDir Path dir;

  @BeforeAll static void init() throws Exception
  {
    cheie = Pachete.cheie(chei, "amef");
    alta = Pachete.cheie(chei, "alta");
    db = DriverManager.getConnection(URL, "postgres", null);
    // The whole script is sent as a single statement string.
    db.createStatement().execute(new String(ValidatorServerTest.class.getResourceAsStream("/a4200.sql").readAllBytes(), StandardCharsets.UTF_8));
    // Registers the NUI and CIF with the DER certificate of cheie in base64 and the value '2202'
    // that a later test changes.
    sql("insert into a4200_verificari_reg_amef.registru_amef values (?, ?, ?, null, '2202', '20180101')", Pachete.NUI, Pachete.CIF,
        Base64.getEncoder().encodeToString(cheie.getCertificate().getEncoded()));
  }

  /**
   * Clears dec.config after each test, even a failing one, since pachet sets it.
   */
  @AfterEach void fara() { System.clearProperty("dec.config"); }

  /**
   * Returns the update count for statements without a result set; otherwise the first column of
   * the first row, such as a count(*).
   */
  static long sql(String sql, Object... valori) throws Exception
  {
    try(PreparedStatement pstmt = db.prepareStatement(sql))
    {
      for(int i = 0; i < valori.length; i++) pstmt.setObject(i + 1, valori[i]);
      if(!pstmt.execute()) return pstmt.getUpdateCount();
      ResultSet rs = pstmt.getResultSet();
      rs.next();
      return rs.getLong(1);
    }
  }

  /** Pachetul pe server: master semnat, zilele 73..75 in sursaZipPath/NN/decId.zip (ziua 75 semnata cu cheieZi75). */
  private Path pachet(long decId, String master, KeyStore.PrivateKeyEntry cheieZi75, String fc) throws Exception
  {
    Map<String, byte[]> zile = new LinkedHashMap<String, byte[]>();
    for(int z = 73; z <= 75; z++) zile.put("zi" + z + ".xml", Pachete.semnat(Pachete.zi(z), z == 75 ? cheieZi75 : cheie));
    // The subfolder is two digits of decId % 100: 1234507 goes to zip/07/1234507.zip, and 2001 to
    // zip/01/2001.zip.
    Pachete.zip(dir.resolve(String.format("zip/%02d/%d.zip", decId % 100, decId)), zile);
    Files.createDirectories(dir.resolve("tmp"));
    // The master is always signed with the registered key, whatever key day 75 uses.
    Path m = Files.write(dir.resolve("master" + decId + ".xml"), Pachete.semnat(master, cheie));
    // Sets decId, libPath with a trailing slash, the library, the ZIP source, the temp dir,
    // A4200Trace=D and the main and conAmef connections to the same database; fc is appended last.
    Path config = Files.writeString(dir.resolve("fc.properties"), "decId=" + decId + "\nlibPath=" + Path.of("target").toAbsolutePath() + "/\n"
        + "libVerificareSemnaturi=semnaturi.jar\nsursaZipPath=" + dir.resolve("zip") + "\ntmpXmlA4200=" + dir.resolve("tmp") + "\nA4200Trace=D\n"
        + "main.url=" + URL + "\nmain.user=postgres\nconAmef.url=" + URL + "\nconAmef.user=postgres\n" + fc);
    System.setProperty("dec.config", config.toString());
    return m;
  }

  private static String master() { return Pachete.master(Pachete.NUI, "73", "75"); }

  @Test
  void pachetulSeIncarcaInBazaDeDate() throws Exception
  {
    Path m = pachet(1234507, master(), cheie, BD);
    assertEquals("rezultat:0", Pachete.main(m));
    // Exactly one mreg row for this decId, with registration number and date filled in.
    assertEquals(1, sql("select count(*) from a4200_loader.mreg where dec_id = 1234507 and nr_inregistrare is not null and data_inregistrare is not null"));
    assertEquals(1, sql("select count(*) from a4200_loader.amef_mreg a join a4200_loader.mreg m using (dec_id, nr_inregistrare) where dec_id = 1234507"));
    // All three days are stored and marked validated.
    assertEquals(3, sql("select count(*) from a4200_loader.zile_fiscale where dec_id = 1234507 and validat"));
    // A4200Trace=D makes timing rows appear under this decId; at least four must be for
    // validareSemnatura.
    assertTrue(sql("select count(*) from a4200_trace where secventa = 1234507 and operatie = 'validareSemnatura'") >= 4);
    // On success the master file is removed, no .x_l or .p_b file remains and the temp directory
    // is empty.
    assertFalse(Files.exists(m));
    try(Stream<Path> fisiere = Files.list(dir))
    {
      assertEquals(0, fisiere.filter(f -> f.toString().endsWith(".x_l") || f.toString().endsWith(".p_b")).count());
    }
    try(Stream<Path> fisiere = Files.list(dir.resolve("tmp"))) { assertEquals(0, fisiere.count()); }
  }

  @Test
  void semnaturaCuAltaCheieDupaMascaRegistrului() throws Exception
  {
    // Day 75 is signed with the unregistered key.
    Path m = pachet(2001, master(), alta, BD);
    // With the registry value '2202' this gives -1, and no mreg row is written.
    assertEquals(-1, new Validator().parseDocument(m.toString(), m + ".txt"));
    assertTrue(Pachete.trace(m).contains("Semnatura electronica incorecta fisier: zi75.xml. Va rugam actualizati certificatul AMEF"));
    assertEquals(0, sql("select count(*) from a4200_loader.mreg where dec_id = 2001"));
    // The registry row is shared by every test in the class, so the value is restored in finally.
    sql("update a4200_verificari_reg_amef.registru_amef set tratare_erori = '0202'");
    try
    {
      m = pachet(2002, master(), alta, BD);
      // The same package under decId 2002 now gives 0.
      assertEquals(0, new Validator().parseDocument(m.toString(), m + ".txt"));
    }
    finally { sql("update a4200_verificari_reg_amef.registru_amef set tratare_erori = '2202'"); }
    assertTrue(Pachete.trace(m).contains("atentionare\t0\t1\tR1\t\tSemnatura electronica incorecta fisier: zi75.xml. Depunerea bonurilor"));
    assertEquals(3, sql("select count(*) from a4200_loader.zile_fiscale where dec_id = 2002 and validat"));
    // The single certificate warning is counted as 1, both in the registry schema and in
    // amef_mreg.
    assertEquals(1, sql("select cnt_atentionari_certificat from a4200_verificari_reg_amef.atentionari where dec_id = 2002"));
    assertEquals(1, sql("select cnt_atentionari_certificat from a4200_loader.amef_mreg where dec_id = 2002"));
  }

  @Test
  void amefNeinregistratSauConexiuneLipsa() throws Exception
  {
    // An unregistered NUI gives -3, with both the registration and certificate messages.
    Path m = pachet(3001, Pachete.master("9000000002", "73", "75"), cheie, BD);
    assertEquals(-3, new Validator().parseDocument(m.toString(), m + ".txt"));
    assertTrue(Pachete.trace(m).contains("AMEF cu NUI=9000000002 nu este inregistrat"));
    assertTrue(Pachete.trace(m).contains("Eroare certificat principal null pt. AMEF cu NUI=9000000002"));
    // An empty fc leaves out conAmefBonuri.url, which also gives -3.
    m = pachet(3002, master(), cheie, "");
    assertEquals(-3, new Validator().parseDocument(m.toString(), m + ".txt"));
    assertTrue(Pachete.trace(m).contains("conectare la BD secundara\tlipsa parametru 'conAmefBonuri.url' in FC"));
    // Neither failed run leaves rows behind.
    assertEquals(0, sql("select count(*) from a4200_loader.mreg where dec_id in (3001, 3002)"));
    assertEquals(0, sql("select count(*) from a4200_loader.amef_mreg where dec_id in (3001, 3002)"));
  }

  @Test
  void optiuneaDeStergereInlocuiesteRandurileAnterioare() throws Exception
  {
    Path m = pachet(4001, master(), cheie, BD);
    assertEquals(0, new Validator().parseDocument(m.toString(), m + ".txt"));
    // Same decId again with optiune=1: the row counts stay at 1 and 3 instead of doubling.
    m = pachet(4001, master(), cheie, BD + "optiune=1\n");
    assertEquals(0, new Validator().parseDocument(m.toString(), m + ".txt"));
    assertEquals(1, sql("select count(*) from a4200_loader.amef_mreg where dec_id = 4001"));
    assertEquals(3, sql("select count(*) from a4200_loader.zile_fiscale where dec_id = 4001"));
  }
}

/*
 * Runs Validator offline on packages built in temporary directories. pachet writes signed fiscal
 * days and a master into a subdirectory. valideaza calls parseDocument with the errors file at
 * master + ".txt", and the tests read that file back to check results, messages and collected
 * values. The key is created once per class in init and shared, while each test gets a fresh
 * directory.
 */
package galnenix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Verificarea offline a unui pachet A4200 (master si zile fiscale in acelasi director). */
class ValidatorOfflineTest
{
  /**
   * A static temporary directory, so keytool runs only once for the whole class.
   */
  @TempDir static Path chei;
  static KeyStore.PrivateKeyEntry cheie;
  @TempDir Path dir;

  @BeforeAll static void init() throws Exception { cheie = Pachete.cheie(chei, "amef"); }

  private Path pachet(String nume, String master, Map<String, String> zile) throws Exception
  {
    Path d = Files.createDirectories(dir.resolve(nume));
    // Every day is signed with the same key as the default master.
    for(Map.Entry<String, String> z : zile.entrySet()) Files.write(d.resolve(z.getKey()), Pachete.semnat(z.getValue(), cheie));
    Path m = d.resolve("master.xml");
    // A null master gives a signed standard master for reports 73 to 75; any other text is written
    // as it is, so it stays unsigned unless the caller signed it.
    Files.write(m, master == null ? Pachete.semnat(Pachete.master(Pachete.NUI, "73", "75"), cheie) : master.getBytes());
    return m;
  }

  private static Map<String, String> zile(String... numeSiXml)
  {
    Map<String, String> zile = new LinkedHashMap<String, String>();
    // Arguments come as name/XML pairs, and LinkedHashMap keeps their order for writing; an odd
    // count throws.
    for(int i = 0; i < numeSiXml.length; i += 2) zile.put(numeSiXml[i], numeSiXml[i + 1]);
    return zile;
  }

  private static int valideaza(Path master) { return new Validator().parseDocument(master.toString(), master + ".txt"); }

  @Test
  void pachetCuZileleAlaturi() throws Exception
  {
    // The files hold ids 75, 73 and 74. The trace must still list the dates in order and the file
    // names sorted by name, and derive zip and xml names from the NUI and the 73 to 75 interval.
    Path m = pachet("p", null, zile("9000010788_1.xml", Pachete.zi(75), "9000010788_2.xml", Pachete.zi(73), "9000010788_3.xml", Pachete.zi(74)));
    assertEquals("rezultat:0", Pachete.main(m));
    String trace = Pachete.trace(m);
    // Each expected line is matched together with "\n", so a longer value starting with the same
    // text does not pass.
    for(String linie : new String[]{"dateBonuri=[2018-01-03, 2018-01-04, 2018-01-05]", "zipName=9000010788_73_75.zip",
        "xmlName=9000010788_73_75.xml", "fileNameList=[9000010788_1.xml, 9000010788_2.xml, 9000010788_3.xml]", "tipPerioada=L",
        "an=2018", "luna=1", "perioada=1", "cif=156632154", "idM=7", "nrRapI=73", "nrRapF=75", "tip_amef=S"})
      assertTrue(trace.contains(linie + "\n"), linie);
    // After a successful run no .x_l file remains next to the master.
    assertTrue(!Files.exists(Path.of(m + ".x_l")));
  }

  @Test
  void zileleDinZipSauLangaUnFisierAllInOne() throws Exception
  {
    Map<String, byte[]> zip = new LinkedHashMap<String, byte[]>();
    // The same three days appear in three layouts: zile.zip, an archive named with the integrator
    // prefix next to an empty alta.zip, and loose files.
    for(int z = 73; z <= 75; z++) zip.put("zi" + z + ".xml", Pachete.semnat(Pachete.zi(z), cheie));
    Path m1 = pachet("zip", null, zile());
    Pachete.zip(m1.resolveSibling("zile.zip"), zip);
    Path m2 = pachet("duk", null, zile());
    Pachete.zip(m2.resolveSibling("__A4200__DUKIntegrator__zile.zip"), zip);
    Pachete.zip(m2.resolveSibling("alta.zip"), Map.of());
    // toate.xml also holds day 73. The expected fileNameList shows that only the files named after
    // the NUI are taken.
    Path m3 = pachet("allinone", null, zile("toate.xml", Pachete.zi(73), "9000010788_73.xml", Pachete.zi(73),
                                            "9000010788_74.xml", Pachete.zi(74), "9000010788_75.xml", Pachete.zi(75)));
    // All three layouts must give 0 and the same three dates.
    for(Path m : new Path[]{m1, m2, m3})
    {
      assertEquals(0, valideaza(m), m.toString());
      assertTrue(Pachete.trace(m).contains("dateBonuri=[2018-01-03, 2018-01-04, 2018-01-05]"), m.toString());
    }
    // The prefixed archive is chosen, not alta.zip.
    assertTrue(Pachete.trace(m2).contains("zipFileName=" + m2.resolveSibling("__A4200__DUKIntegrator__zile.zip")));
    assertTrue(Pachete.trace(m3).contains("fileNameList=[9000010788_73.xml, 9000010788_74.xml, 9000010788_75.xml]"));
  }

  @Test
  void eroriAlePachetuluiSiAleZilelor() throws Exception
  {
    String z73 = Pachete.zi(73), z74 = Pachete.zi(74);
    // Each case pairs a day set with a fragment expected in the trace: four files for three
    // declared reports, a repeated id 74, id "7x", another NUI, and a February date; each must
    // give -1.
    Object[][] cazuri = {
      {zile("9000010788_1.xml", z73, "9000010788_2.xml", z74, "9000010788_3.xml", Pachete.zi(75), "9000010788_4.xml", Pachete.zi(75)),
       "este diferit de numarul de fisiere de tip zi fiscala gasite (4)"},
      {zile("a.xml", z73, "b.xml", z74, "c.xml", Pachete.zi(Pachete.NUI, "74", "2018-01-05")), "contine raportul Z cu id=74, care a mai fost declarat"},
      {zile("a.xml", z73, "b.xml", z74, "c.xml", Pachete.zi(Pachete.NUI, "7x", "2018-01-05")), "id raport Z (7x) nenumeric"},
      {zile("a.xml", z73, "b.xml", z74, "c.xml", Pachete.zi("9000000001", "75", "2018-01-05")), "NUI-ul zilei fiscale (9000000001) difera"},
      {zile("a.xml", z73, "b.xml", z74, "c.xml", Pachete.zi(Pachete.NUI, "75", "2018-02-05")), "Ziua fiscala 2018-02-05 nu este in luna declarata"},
    };
    for(int i = 0; i < cazuri.length; i++)
    {
      // The cast is needed because the cases are stored as Object.
      @SuppressWarnings("unchecked") Path m = pachet("caz" + i, null, (Map<String, String>)cazuri[i][0]);
      assertEquals(-1, valideaza(m), (String)cazuri[i][1]);
      assertTrue(Pachete.trace(m).contains((String)cazuri[i][1]), Pachete.trace(m));
    }
    // The master is signed but lacks nui; the trace line shows the format: kind, level, type,
    // code, field and text, tab-separated.
    Path m = pachet("faraNui", new String(Pachete.semnat(Pachete.master(null, "73", "75"), cheie)), zile());
    assertEquals(-1, valideaza(m));
    assertTrue(Pachete.trace(m).contains("eroare\t1\t1\tR1\tnui\tAtributul obligatoriu 'nui' lipseste"));
    // A reversed interval, 75 to 73.
    m = pachet("interval", new String(Pachete.semnat(Pachete.master(Pachete.NUI, "75", "73"), cheie)), zile());
    assertEquals(-1, valideaza(m));
    assertTrue(Pachete.trace(m).contains("Raportul Z final (73) este mai mic decat raportul Z initial (75)"));
    m = pachet("zipScurt", null, zile());
    // The archive has two days while the master declares three.
    Pachete.zip(m.resolveSibling("zile.zip"), Map.of("zi73.xml", Pachete.semnat(z73, cheie), "zi74.xml", Pachete.semnat(z74, cheie)));
    assertEquals(-1, valideaza(m));
    assertTrue(Pachete.trace(m).contains("Numarul de fisiere din arhiva ZIP (2) este mai mic decat numarul de zile fiscale declarate (3)"));
  }

  @Test
  void masterNesemnatEsteEroareSauAtentionareDupaMasca() throws Exception
  {
    // The master text is written unsigned, while the days are signed.
    Path m = pachet("nesemnat", Pachete.master(Pachete.NUI, "73", "75"), zile("a.xml", Pachete.zi(73), "b.xml", Pachete.zi(74), "c.xml", Pachete.zi(75)));
    assertEquals(-1, valideaza(m));
    // The first line is an error at level 2 with code ERRSIGNM.
    assertTrue(Pachete.trace(m).startsWith("eroare\t2\t2\tERRSIGNM"));
    // The dec.config system property names a configuration file with tratareEroriMaster=2202; it
    // is cleared in finally so later tests run without it.
    Path fc = Files.writeString(dir.resolve("fc.properties"), "tratareEroriMaster=2202\n");
    System.setProperty("dec.config", fc.toString());
    try { assertEquals(0, valideaza(m)); }
    finally { System.clearProperty("dec.config"); }
    // With that setting the same package gives 0, and the missing signature becomes an ATTSIGNM
    // warning.
    assertTrue(Pachete.trace(m).startsWith("atentionare\t0\t2\tATTSIGNM"));
    // The days are still processed after the warning.
    assertTrue(Pachete.trace(m).contains("dateBonuri=[2018-01-03, 2018-01-04, 2018-01-05]"));
  }
}

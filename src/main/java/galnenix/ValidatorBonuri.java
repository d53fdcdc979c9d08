/*
 * Validates one fiscal-day document against values the main document left in _info (nui, cif,
 * minZ, maxZ) and against the declared year and month. parseDocument registers the single "zi" tag
 * under a namespace built from the declaration type. It then runs the inherited parse on the file
 * named by the xmlFileName value and writes errors and values to errFile. validareStartTag checks
 * the attributes of zi and stores idZ and the date in _info. finalizareDocument then acts only
 * when a4200DecId is set: it records the warning count and may insert the day through the static
 * connection _con.
 */
package galnenix;

import dec.DECTag;
import dec.DECValidatorRoot;
import dec.Info;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;

/**
 * Validarea unui fisier zi fiscala (A4201, A4202 sau A4203) fata de parametrii documentului
 * principal: &lt;zi nui="" cif="" idZ="" data="aaaa-ll-zz"/&gt; in elementul radacina.
 * Pe server ziua se inregistreaza prin _con.
 */
public class ValidatorBonuri extends DECValidatorRoot
{
  /**
   * Shared by every instance. It must be opened before finalizareDocument runs with a4200DecId set
   * and ignoraZ other than "D"; a null connection throws inside the try and ends up as a level 3
   * error.
   */
  public static Connection _con = null;

  static final int ID_ZI = 0;
  /**
   * One tag, id 0, that must occur exactly once (minimum 1, maximum 1).
   */
  private static DECTag[] _taguri = { new DECTag("zi", ID_ZI, 1, 1, false) };
  /**
   * zi may come first, and after zi ends only zi may start again; the maximum of 1 still rejects a
   * second one.
   */
  private static long[] _tabelPrecedenta = { start(0), endStart(0, 0) };

  private int _an, _luna;
  private long _cntAtentionari;

  public ValidatorBonuri() { super(); }

  public Info getInfo() { return _info; }

  public static String padPath(String path)
  {
    if(path == null) return "";
    return path.endsWith(File.separator) ? path : path + File.separator;
  }

  /**
   * Valideaza XML-ul numit de parametrul xmlFileName si scrie erorile in errFile.
   */
  public int parseDocument(String tipDec, String file, String errFile, int an, int luna, String tipPerioada)
  {
    // For example, "A4201" gives "mfp:anaf:dgti:a4201:declaratie:v1", which the root element must
    // carry.
    init(_taguri, _tabelPrecedenta, "mfp:anaf:dgti:" + tipDec.toLowerCase() + ":declaratie:v1");
    _an = an;
    _luna = luna;
    // Reset for each document so a reused validator does not carry warnings over from the previous
    // one.
    _cntAtentionari = 0;
    // The file name is read from _info as an argument, so it is taken before parse starts.
    int ret = parse(_info.getValueP("xmlFileName"));
    scriereFisier(errFile);
    return ret;
  }

  public void addError(int tip, String cod, String camp, String text, int nivel)
  {
    // Level 0 is a warning, and every warning added through this override is counted for
    // cntAtentionari.
    if(nivel == 0) _cntAtentionari++;
    super.addError(tip, cod, camp, text, nivel);
  }

  public int validareStartTag(int index)
  {
    String nui = getAtribut("nui"), cif = getAtribut("cif"), idZ = getAtribut("idZ"), data = getAtribut("data");
    // The null test comes first, so a missing attribute is reported too, shown as "null" in the
    // message.
    if(nui == null || !nui.equals(_info.getValueP("nui")))
      addError(1, "R1", "nui", fillParams("NUI-ul zilei fiscale (@0@) difera de cel declarat (@1@)", new Object[]{nui, _info.getValueP("nui")}));
    if(cif == null || !cif.equals(_info.getValueP("cif")))
      addError(1, "R1", "cif", fillParams("CIF-ul zilei fiscale (@0@) difera de cel declarat (@1@)", new Object[]{cif, _info.getValueP("cif")}));
    // un id nenumeric este semnalat de documentul principal
    if(idZ == null)
    {
      // A missing idZ is an error here, while a non-numeric one is left to the main document.
      addError(1, "R1", "idZ", "Lipseste id-ul raportului Z");
    } else if(idZ.matches("\\d{1,18}"))
    {
      // Only ids of 1 to 18 digits get here, and 18 digits always fit in a long, so parseLong
      // cannot overflow.
      long z = Long.parseLong(idZ);
      String minZ = _info.getValueP("minZ"), maxZ = _info.getValueP("maxZ");
      // Both bounds are inclusive: with minZ 73 and maxZ 75, the ids 73 to 75 pass and 76 is
      // reported.
      if(z < Long.parseLong(minZ) || z > Long.parseLong(maxZ))
        addError(1, "R1", "idZ", fillParams("Raportul Z @0@ nu este in intervalul declarat @1@ - @2@", new Object[]{idZ, minZ, maxZ}));
    }
    try
    {
      // Expects ISO yyyy-MM-dd. With year 2018 and month 1, "2018-02-05" is reported as outside
      // the month.
      LocalDate zi = LocalDate.parse(data);
      if(zi.getYear() != _an || zi.getMonthValue() != _luna)
        addError(1, "R1", "data", fillParams("Ziua fiscala @0@ nu este in luna declarata @1@.@2@", new Object[]{data, _luna, _an}));
    } catch(Throwable ex)
    {
      // This also catches a missing data attribute, because LocalDate.parse throws on null.
      addError(1, "R1", "data", fillParams("Data zilei fiscale este invalida: @0@", new Object[]{data}));
    }
    // Stored even when invalid or null, so finalizareDocument and the errors file see what the
    // document held.
    _info.setValue("idZ", idZ);
    _info.setValue("dateBonuri", data);
    return 0;
  }

  /**
   * Pe server: numarul de atentionari si, daca ignoraZ nu este "D", inregistrarea zilei (idMsj).
   */
  public void finalizareDocument(Info info)
  {
    // Without a4200DecId nothing is recorded, not even the warning count.
    if(info.getValueP("a4200DecId") == null) return; // offline
    info.setValue("cntAtentionari", Long.toString(_cntAtentionari));
    // "D" skips only the insert; the warning count has already been set.
    if("D".equals(info.getValueP("ignoraZ"))) return;
    try(PreparedStatement pstmt = _con.prepareStatement("insert into a4200_loader.zile_fiscale (dec_id, nui, id_z, data_zi) values (?, ?, ?, ?) returning id"))
    {
      pstmt.setLong(1, Long.parseLong(info.getValueP("a4200DecId")));
      pstmt.setString(2, info.getValueP("nui"));
      pstmt.setString(3, info.getValue("idZ"));
      pstmt.setString(4, info.getValue("dateBonuri"));
      // The returning clause makes the insert produce a result set holding the generated id.
      ResultSet rs = pstmt.executeQuery();
      rs.next();
      // The new row id becomes idMsj.
      info.setValue("idMsj", Long.toString(rs.getLong(1)));
    } catch(Throwable ex)
    {
      // Any failure, including a non-numeric a4200DecId or a missing row, becomes a technical
      // error at level 3.
      addError(1, "R1", "", fillParams("Eroare inregistrare zi fiscala: @0@", new Object[]{ex.toString()}), 3);
    }
  }
}

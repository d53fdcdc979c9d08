/*
 * Reads and checks the attributes of the mReg tag for a validator. checkTag takes each attribute
 * trimmed, reports missing ones, and converts the numeric ones against fixed ranges, keeping -1
 * for missing or invalid values. aggregation then derives the count of Z reports from the
 * converted interval ends. initialization clears the attribute state, and setParams clears the
 * registration fields.
 */
package galnenix.v0;

/**
 * Tagul mReg: AMEF-ul (nui), luna declarata si intervalul rapoartelor Z (nrRapI..nrRapF).
 */
public class MReg
{
  private ValidatorImpl _validator;
  public String _an, _luna, _nui, _idData, _cif, _nrRapI, _nrRapF, _tip_amef, _idM;
  public String _nrInregistrare, _dataInregistrare;
  /**
   * The _f fields hold parsed values: -1 when missing or invalid, 0 before checkTag.
   */
  public long _decId, _nrRapoarte, _an_f, _luna_f, _nrRapI_f;
  private long _nrRapF_f;

  public MReg(ValidatorImpl validator, Object parinte) { _validator = validator; }

  /**
   * Pregateste tagul pentru un document nou: datele inregistrarii vin din BD.
   */
  public void setParams()
  {
    _decId = 0;
    _nrInregistrare = null;
    _dataInregistrare = null;
  }

  public void initialization()
  {
    _an = _luna = _nui = _idData = _cif = _nrRapI = _nrRapF = _tip_amef = _idM = null;
    _nrRapoarte = _an_f = _luna_f = _nrRapI_f = _nrRapF_f = 0;
  }

  /**
   * Citeste si verifica atributele tagului.
   */
  public int checkTag(int id)
  {
    _an = atribut("an");
    _luna = atribut("luna");
    _nui = atribut("nui");
    _idData = atribut("idData");
    _cif = atribut("cif");
    _nrRapI = atribut("nrRapI");
    _nrRapF = atribut("nrRapF");
    _tip_amef = atribut("tip_amef");
    _idM = atribut("idM");
    // The year must be four digits, 1000 to 9999.
    _an_f = numar("an", _an, 1000, 9999);
    _luna_f = numar("luna", _luna, 1, 12);
    // nui and cif are only range-checked; their numeric values are not kept.
    numar("nui", _nui, 0, Long.MAX_VALUE);
    // Allows a cif of up to ten digits.
    numar("cif", _cif, 1, 9999999999L);
    _nrRapI_f = numar("nrRapI", _nrRapI, 1, Long.MAX_VALUE);
    _nrRapF_f = numar("nrRapF", _nrRapF, 1, Long.MAX_VALUE);
    return 0;
  }

  /**
   * Verificarile intre atribute: numarul de rapoarte Z declarate.
   */
  public int aggregation(int id)
  {
    // Skips when either end is -1 (already reported) or 0 (not read), so no second error is added.
    if(_nrRapI_f <= 0 || _nrRapF_f <= 0) return 0;
    // For example, nrRapI 75 and nrRapF 73 give this error, and _nrRapoarte stays 0.
    if(_nrRapF_f < _nrRapI_f)
    {
      _validator.addError(1, "R1", "nrRapF", _validator.fillParams("Raportul Z final (@0@) este mai mic decat raportul Z initial (@1@)",
                          new Object[]{_nrRapF, _nrRapI}));
      return 0;
    }
    // An inclusive count: 73 to 75 gives 3.
    _nrRapoarte = _nrRapF_f - _nrRapI_f + 1;
    return 0;
  }

  private String atribut(String nume)
  {
    String valoare = _validator.getAtribut(nume);
    // Blank or whitespace-only text counts as missing; otherwise the trimmed value is returned.
    if(valoare == null || (valoare = valoare.trim()).length() == 0)
    {
      _validator.addError(1, "R1", nume, _validator.fillParams("Atributul obligatoriu '@0@' lipseste", new Object[]{nume}));
      // numar returns -1 for null without adding a second error.
      return null;
    }
    return valoare;
  }

  /**
   * @return valoarea numerica, sau -1 cand lipseste ori nu este un numar intre min si max
   */
  private long numar(String nume, String valoare, long min, long max)
  {
    long val = -1;
    if(valoare == null) return -1;
    // Signs, other characters or more than 18 digits leave val at -1, which is below every min
    // used here, so they are reported as invalid.
    if(valoare.matches("\\d{1,18}")) val = Long.parseLong(valoare);
    if(val < min || val > max)
    {
      _validator.addError(1, "R1", nume, _validator.fillParams("Atributul '@0@' are o valoare invalida: @1@", new Object[]{nume, valoare}));
      return -1;
    }
    return val;
  }
}

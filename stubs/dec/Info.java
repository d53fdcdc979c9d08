// Stand-in for the declaration framework (not served by any registry): written from its callers only.
package dec;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Informatiile unui document: campurile de perioada si identificare, valorile puse de validator
 * (golite la fiecare parsare) si parametrii primiti de la documentul principal (pastrati pana la initP).
 */
public class Info
{
  public long _decId;
  public String _libPath, _rootPath, _tipPerioada, _an, _luna, _perioada, _sumaControl, _cif;
  Map<String, Object> _valori = new LinkedHashMap<String, Object>();
  private Map<String, String> _parametri = new HashMap<String, String>();

  public void setValue(String nume, Object valoare) { _valori.put(nume, valoare); }

  public String getValue(String nume) { return text(_valori.get(nume)); }

  public void initP() { _parametri.clear(); }

  public void setValueP(String nume, String valoare) { _parametri.put(nume, valoare); }

  public String getValueP(String nume) { return _parametri.get(nume); }

  static String text(Object valoare)
  {
    if(valoare instanceof String[]) return Arrays.toString((String[])valoare);
    return (String)valoare;
  }
}

// Stand-in for the declaration framework (not served by any registry): written from its callers only.
package dec;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Baza unui validator de document: parsare SAX, taguri si precedenta lor, erori si atentionari,
 * fisierul de trace.
 */
public class DECValidatorRoot
{
  public Info _info = new Info();
  protected boolean _writeDB = false;
  protected int _option = 0;
  protected int _extractValuesFlag = 0;

  private DECTag[] _taguri;
  private long[] _tabelPrecedenta;
  private String _namespace, _xmlFile;
  private boolean _deleteXMLFile;
  private Attributes _atribute;
  private List<Eroare> _erori = new ArrayList<Eroare>();

  /** nivel 0 atentionare, 1 si 2 eroare, 3 eroare tehnica */
  private record Eroare(int tip, String cod, String camp, String text, int nivel) {}

  protected void init(DECTag[] taguri, long[] tabelPrecedenta, String namespace)
  {
    _taguri = taguri;
    _tabelPrecedenta = tabelPrecedenta;
    _namespace = namespace;
  }

  /** tagul id poate fi primul */
  protected static long start(int id) { return endStart(-1, id); }

  /** dupa sfarsitul tagului precedent poate incepe tagul id */
  protected static long endStart(int precedent, int id) { return ((long)(precedent + 1) << 32) | id; }

  public String getXmlFile() { return _xmlFile; }

  public void setXmlFile(String xmlFile) { _xmlFile = xmlFile; }

  public void setDeleteXMLFile(boolean flag) { _deleteXMLFile = flag; }

  /** Atributul elementului curent (null daca lipseste). */
  public String getAtribut(String nume) { return _atribute == null ? null : _atribute.getValue(nume); }

  public void addError(int tip, String cod, String camp, String text) { addError(tip, cod, camp, text, 1); }

  public void addError(int tip, String cod, String camp, String text, int nivel)
  {
    _erori.add(new Eroare(tip, cod, camp, text == null ? "" : text, nivel));
  }

  /** numarul de erori, fara atentionari */
  public int getErrors()
  {
    int cnt = 0;
    for(Eroare e : _erori) if(e.nivel() > 0) cnt++;
    return cnt;
  }

  public String fillParams(String text, Object[] params)
  {
    for(int i = 0; i < params.length; i++) text = text.replace("@" + i + "@", String.valueOf(params[i]));
    return text;
  }

  public String adjustString(String text) { return text == null ? "" : text.trim(); }

  /** Adauga erorile din fisierul de erori al unui document subordonat. */
  public void completareEroriDocSubordonate(String errFile, int ret, boolean flag)
  {
    try
    {
      for(String linie : Files.readAllLines(Paths.get(errFile), StandardCharsets.UTF_8))
      {
        String[] p = linie.split("\t", 6);
        if(p.length == 6) addError(Integer.parseInt(p[2]), p[3], p[4], p[5], Integer.parseInt(p[1]));
      }
    }
    catch(IOException ex)
    {
      addError(1, "R1", "", fillParams("Eroare citire fisier erori @0@: @1@", new Object[]{errFile, ex.toString()}), 3);
    }
  }

  protected DECDbAccessRoot getDbAccess() { return null; }

  protected void endDeclaratie(int val) {}

  public boolean suntPeServer() { return false; }

  public void initializareDocument() {}

  public void finalizareDocument(Info info) {}

  public int validareStartTag(int index) { return 0; }

  public int validareEndTag(int index) { return 0; }

  /**
   * Parseaza documentul: initializare, SAX pe fisierul dat de getXmlFile(), finalizare, iar pe
   * server endDeclaratie.
   * @return 0 fara erori, -1 erori, -3 documentul nu a putut fi prelucrat
   */
  protected int parse(String xmlFile)
  {
    _erori.clear();
    _info._valori.clear();
    _xmlFile = xmlFile;
    _deleteXMLFile = false;
    try
    {
      initializareDocument();
      if(getErrors() == 0) SAXParserFactory.newNSInstance().newSAXParser().parse(new File(_xmlFile), new Handler());
      finalizareDocument(_info);
    }
    catch(Throwable ex)
    {
      addError(1, "R1", "", fillParams("Documentul nu a putut fi prelucrat: @0@", new Object[]{ex.toString()}), 3);
    }
    if(_deleteXMLFile) new File(_xmlFile).delete();
    if(suntPeServer()) endDeclaratie(rezultat());
    return rezultat();
  }

  private int rezultat()
  {
    int ret = 0;
    for(Eroare e : _erori)
    {
      if(e.nivel() >= 3) return -3;
      if(e.nivel() > 0) ret = -1;
    }
    return ret;
  }

  /** Erorile (o linie cu tab-uri fiecare), apoi informatiile si valorile documentului. */
  protected void scriereFisier(String fisier)
  {
    try(PrintWriter pw = new PrintWriter(fisier, "UTF-8"))
    {
      for(Eroare e : _erori)
        pw.println((e.nivel() == 0 ? "atentionare" : "eroare") + "\t" + e.nivel() + "\t" + e.tip() + "\t" + e.cod() + "\t"
                   + e.camp() + "\t" + e.text().replace('\n', ' ').replace('\t', ' '));
      if(_info._decId != 0) pw.println("decId=" + _info._decId);
      String[] nume = {"tipPerioada", "an", "luna", "perioada", "sumaControl", "cif"};
      String[] valori = {_info._tipPerioada, _info._an, _info._luna, _info._perioada, _info._sumaControl, _info._cif};
      for(int i = 0; i < nume.length; i++) if(valori[i] != null) pw.println(nume[i] + "=" + valori[i]);
      for(Map.Entry<String, Object> v : _info._valori.entrySet()) pw.println(v.getKey() + "=" + Info.text(v.getValue()));
    }
    catch(IOException ex)
    {
      LogTrace.log("eroare scriere " + fisier + ": " + ex.toString(), 2);
    }
  }

  private class Handler extends DefaultHandler
  {
    private int _adancime = 0, _tagCurent = -1, _ultimTag = -1;
    private int[] _aparitii = new int[_taguri.length];

    public void startElement(String uri, String localName, String qName, Attributes atribute)
    {
      if(++_adancime == 1)
      {
        if(!_namespace.equals(uri))
          addError(1, "R1", "", fillParams("Elementul radacina '@0@' nu are spatiul de nume @1@", new Object[]{qName, _namespace}));
        return;
      }
      if(_adancime > 2) return;
      _tagCurent = -1;
      for(DECTag tag : _taguri) if(tag._nume.equals(localName)) _tagCurent = tag._id;
      if(_tagCurent < 0)
      {
        addError(1, "R1", localName, fillParams("Element necunoscut: '@0@'", new Object[]{localName}));
        return;
      }
      boolean permis = false;
      for(long p : _tabelPrecedenta) if(p == endStart(_ultimTag, _tagCurent)) permis = true;
      if(!permis) addError(1, "R1", localName, fillParams("Elementul '@0@' nu este permis in aceasta pozitie", new Object[]{localName}));
      if(++_aparitii[_tagCurent] > _taguri[_tagCurent]._max)
        addError(1, "R1", localName, fillParams("Elementul '@0@' apare de mai mult de @1@ ori", new Object[]{localName, _taguri[_tagCurent]._max}));
      _atribute = atribute;
      validareStartTag(_tagCurent);
      _atribute = null;
    }

    public void endElement(String uri, String localName, String qName)
    {
      if(_adancime-- == 2 && _tagCurent >= 0)
      {
        validareEndTag(_tagCurent);
        _ultimTag = _tagCurent;
      }
    }

    public void endDocument()
    {
      for(DECTag tag : _taguri)
        if(_aparitii[tag._id] < tag._min)
          addError(1, "R1", tag._nume, fillParams("Elementul '@0@' lipseste (minim @1@ aparitii)", new Object[]{tag._nume, tag._min}));
    }
  }
}

package galnenix;

import galnenix.v0.DbAccessImpl;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Extragerea documentului original dintr-un fisier XML semnat.
 */
public class Semnaturi
{
  static final String DSIG_NAMESPACE = "http://www.w3.org/2000/09/xmldsig#";

  /**
   * Detaliul tehnic al ultimei erori.
   */
  public static String _erori = null;

  /**
   * Scrie in xmlFile documentul fara elementul Signature.
   * @return null = ok; un text care incepe cu '*' cand XML-ul a fost extras, dar nu era semnat;
   * alt text cand nu s-a putut extrage nimic
   */
  public static String getOriginalFile(String signedFile, String xmlFile, String name, DbAccessImpl db)
  {
    long time = System.currentTimeMillis();
    String ret = null;
    if(name == null) name = new File(signedFile).getName();
    _erori = null;
    try
    {
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      // Without namespace awareness, getElementsByTagNameNS would find no Signature elements.
      dbf.setNamespaceAware(true);
      Document doc = dbf.newDocumentBuilder().parse(new File(signedFile));
      NodeList semnaturi = doc.getElementsByTagNameNS(DSIG_NAMESPACE, "Signature");
      // An unsigned file is still written to xmlFile; the leading '*' lets callers tell this case
      // from a failure.
      if(semnaturi.getLength() == 0) ret = "*Fisierul '" + name + "' nu este semnat electronic.";
      // The NodeList is live, so removing item(0) shrinks it and the loop ends once every
      // Signature is gone, including nested ones.
      while(semnaturi.getLength() > 0)
      {
        Node semnatura = semnaturi.item(0);
        semnatura.getParentNode().removeChild(semnatura);
      }
      TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(new File(xmlFile)));
    }
    catch(Throwable ex)
    {
      _erori = ex.toString();
      // Any failure replaces an earlier '*' result, so the caller sees only the extraction error.
      ret = "Eroare extragere XML din fisierul semnat '" + name + "'.";
    }
    // The time is traced on success and on failure alike.
    if(db != null) db.trace("getOriginalFile", System.currentTimeMillis() - time);
    return ret;
  }
}

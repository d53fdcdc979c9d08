// Stand-in for the signature library (not served by any registry): written from its callers only.
// Built into its own jar (target/semnaturi.jar), off the program's class path.
package semnaturixml;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Verificarea semnaturii XML (enveloped) a unui fisier cu un certificat X.509.
 */
public class Semnaturi
{
  private static String _eroareTehnica;

  /**
   * @return "" semnatura valida, un caracter daca nu se verifica cu acest certificat, un text mai
   * lung daca verificarea insasi a esuat
   */
  public static String verificareSemnaturaR(String file, ByteArrayInputStream certificate)
  {
    try
    {
      certificate.reset();
      X509Certificate cert = (X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(certificate);
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      dbf.setNamespaceAware(true);
      Document doc = dbf.newDocumentBuilder().parse(file);
      NodeList semnaturi = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
      if(semnaturi.getLength() == 0) throw new Exception("fisierul nu contine semnatura");
      DOMValidateContext ctx = new DOMValidateContext(cert.getPublicKey(), semnaturi.item(0));
      XMLSignature semnatura = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(ctx);
      return semnatura.validate(ctx) ? "" : "N";
    }
    catch(Throwable ex)
    {
      _eroareTehnica = ex.toString();
      return "Eroare verificare semnatura: " + ex.getMessage();
    }
  }

  public static String getEroareTehnica() { return _eroareTehnica; }
}

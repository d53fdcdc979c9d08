/*
 * Builds A4200 test packages. It provides XML text for a master declaration and for fiscal days,
 * RSA keys made by running the JDK's keytool, enveloped XML signatures and ZIP archives. It also
 * runs Validator.main while capturing its output, and reads the trace file written next to the
 * master. Tests create a key once, sign each XML with semnat, then write or zip the bytes.
 */
package galnenix;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/** Pachete A4200 de test: master si zile fiscale, semnate cu chei facute de keytool. */
final class Pachete
{
  /**
   * Used by both master and zi; each call can override the NUI, and master can leave it out.
   */
  static final String NUI = "9000010788", CIF = "156632154";

  static String master(String nui, String nrRapI, String nrRapF)
  {
    // A null nui omits the attribute, so tests can provoke the missing-attribute error. Year 2018
    // and month 1 are fixed, which is why the days must fall in January 2018.
    return "<a4200 xmlns=\"mfp:anaf:dgti:a4200:declaratie:v1\"><mReg an=\"2018\" luna=\"1\"" + (nui == null ? "" : " nui=\"" + nui + "\"")
           + " idData=\"20180201\" cif=\"" + CIF + "\" nrRapI=\"" + nrRapI + "\" nrRapF=\"" + nrRapF + "\" tip_amef=\"S\" idM=\"7\"/></a4200>";
  }

  static String zi(String nui, String idZ, String data)
  {
    // The values are inserted as given, without escaping; for example, "7x" yields a non-numeric
    // idZ.
    return "<a4201 xmlns=\"mfp:anaf:dgti:a4201:declaratie:v1\"><zi nui=\"" + nui + "\" cif=\"" + CIF + "\" idZ=\"" + idZ + "\" data=\"" + data + "\"/></a4201>";
  }

  /** Zilele 73..75, cu datele 2018-01-03..05. */
  static String zi(int idZ) { return zi(NUI, Integer.toString(idZ), "2018-01-0" + (idZ - 70)); }

  /** Cheie RSA si certificat X.509 noi, in dir. */
  static KeyStore.PrivateKeyEntry cheie(Path dir, String alias) throws Exception
  {
    // The keystore file is named after the alias, so different aliases in the same directory use
    // separate files.
    Path ks = dir.resolve(alias + ".p12");
    // Uses keytool from the running JDK's java.home, not from the PATH; inheritIO sends its output
    // to the test log.
    Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-alias", alias,
                                   "-keyalg", "RSA", "-dname", "CN=" + alias, "-storetype", "PKCS12", "-keystore", ks.toString(),
                                   "-storepass", "parola", "-keypass", "parola").inheritIO().start();
    // A nonzero exit code stops the test before any key is loaded.
    if(p.waitFor() != 0) throw new IllegalStateException("keytool");
    KeyStore store = KeyStore.getInstance("PKCS12");
    try(FileInputStream in = new FileInputStream(ks.toFile())) { store.load(in, "parola".toCharArray()); }
    // The store and the key share the same password.
    return (KeyStore.PrivateKeyEntry)store.getEntry(alias, new KeyStore.PasswordProtection("parola".toCharArray()));
  }

  /** Documentul cu semnatura XML enveloped (fara semnatura cand cheia lipseste). */
  static byte[] semnat(String xml, KeyStore.PrivateKeyEntry cheie) throws Exception
  {
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    dbf.setNamespaceAware(true);
    // The parser must be namespace-aware for the signature API to handle the DOM.
    Document doc = dbf.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    if(cheie != null)
    {
      XMLSignatureFactory f = XMLSignatureFactory.getInstance("DOM");
      // URI "" references the whole document, and the enveloped transform leaves the Signature
      // element out of the digest, so the signature can sit inside the root it signs.
      var ref = f.newReference("", f.newDigestMethod(DigestMethod.SHA256, null),
                               List.of(f.newTransform(Transform.ENVELOPED, (TransformParameterSpec)null)), null, null);
      var si = f.newSignedInfo(f.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec)null),
                               f.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null), List.of(ref));
      // The Signature element is appended to the root element.
      f.newXMLSignature(si, null).sign(new DOMSignContext(cheie.getPrivateKey(), doc.getDocumentElement()));
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The identity transform serialises the DOM, whether signed or not.
    TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
    return out.toByteArray();
  }

  static void zip(Path zip, Map<String, byte[]> fisiere) throws Exception
  {
    // Creates missing directories, for example zip/07 for zip/07/1234507.zip.
    Files.createDirectories(zip.getParent());
    // Entries are written in map iteration order; an empty map gives an archive with no entries.
    try(ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip)))
    {
      for(Map.Entry<String, byte[]> f : fisiere.entrySet())
      {
        out.putNextEntry(new ZipEntry(f.getKey()));
        out.write(f.getValue());
      }
    }
  }

  /** Ruleaza Validator.main pe master si intoarce ce a tiparit. */
  static String main(Path master) throws Exception
  {
    PrintStream out = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    // Output is redirected with autoflush and restored in finally, even if main throws; trim drops
    // the trailing newline, so callers can compare with "rezultat:0".
    System.setOut(new PrintStream(buf, true));
    try { Validator.main(new String[]{master.toString()}); }
    finally { System.setOut(out); }
    return buf.toString().trim();
  }

  /**
   * The trace is the errors file that tests name master + ".txt".
   */
  static String trace(Path master) throws Exception { return Files.readString(Path.of(master + ".txt")); }
}

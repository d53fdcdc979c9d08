// Stand-in for the host's configuration (not served by any registry): written from its callers only.
package dec;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Parametrii din fisierul de configurare (FC), un fisier properties numit de proprietatea de
 * sistem "dec.config". Fara fisier nu exista nicio cheie.
 */
public class Params
{
  public static String getProperty(String key) { return getProperty(key, null); }

  public static String getProperty(String key, String implicit)
  {
    String fisier = System.getProperty("dec.config");
    if(fisier == null) return implicit;
    Properties prop = new Properties();
    try(FileInputStream in = new FileInputStream(fisier)) { prop.load(in); }
    catch(IOException ex) { return implicit; }
    return prop.getProperty(key, implicit);
  }
}

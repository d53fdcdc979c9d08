// Stand-in for the server's connection pool (not served by any registry): written from its callers only.
package validator;

import java.sql.Connection;
import java.sql.DriverManager;

import dec.Params;

/**
 * Conexiuni JDBC noi (auto-commit oprit), din cheile FC ale numelui dat:
 * NUME.url, NUME.user, NUME.password.
 */
public class DECConnection
{
  private static String _eroareConectare;

  public static Connection getConnection(String name)
  {
    _eroareConectare = null;
    String url = Params.getProperty(name + ".url");
    if(url == null)
    {
      _eroareConectare = "lipsa parametru '" + name + ".url' in FC";
      return null;
    }
    try
    {
      Connection con = DriverManager.getConnection(url, Params.getProperty(name + ".user"), Params.getProperty(name + ".password"));
      con.setAutoCommit(false);
      return con;
    }
    catch(Throwable ex)
    {
      _eroareConectare = name + ": " + ex.toString();
      return null;
    }
  }

  public static String getEroareConectare() { return _eroareConectare; }
}

// Stand-in for the declaration framework and its host (not served by any registry): written from its
// callers only. Offline it runs the implementation on a file; when the configuration gives "decId" it
// also plays the host's part of a server run.
package dec;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import validator.DECConnection;

public class ValidatorRoot
{
  private String _nume, _numeImplementare;

  /**
   * Tabela de versiuni: "perioada versiune v ... data"; a treia valoare numeste pachetul
   * implementarii (0 = v0).
   */
  public void initialize(String name, String[] dateVersionTable)
  {
    String[] versiune = dateVersionTable[dateVersionTable.length - 1].split(" ");
    _nume = name;
    _numeImplementare = getClass().getPackage().getName() + ".v" + versiune[2] + ".ValidatorImpl";
  }

  /**
   * @return 0 fara erori (atentionari permise), -1 erori, -3 documentul nu a putut fi prelucrat
   */
  public int parseDocument(String xmlFile, String traceFile)
  {
    DECValidatorRoot impl;
    Connection con = null;
    String err = null;
    int ret;
    try { impl = (DECValidatorRoot)Class.forName(_numeImplementare).getDeclaredConstructor().newInstance(); }
    catch(Throwable ex)
    {
      LogTrace.log(_nume + ": " + ex.toString(), 3);
      return -3;
    }
    String decId = Params.getProperty("decId");
    if(decId != null) // pe server
    {
      impl._info._decId = Long.parseLong(decId.trim());
      impl._option = Integer.parseInt(Params.getProperty("optiune", "0").trim());
      impl._info._libPath = Params.getProperty("libPath", "");
      impl._info._rootPath = Params.getProperty("rootPath", "");
      con = DECConnection.getConnection("main");
      if(con == null) err = DECConnection.getEroareConectare();
      else
      {
        // sesiunea principala primeste id-ul documentului; insert_mReg il intoarce drept cheie
        try(PreparedStatement pstmt = con.prepareStatement("select set_config('a4200.dec_id', ?, false)"))
        {
          pstmt.setString(1, Long.toString(impl._info._decId));
          pstmt.execute();
          DECDbAccessRoot db = impl.getDbAccess();
          db._document = impl;
          err = db.connectDB(con);
        }
        catch(SQLException ex) { err = ex.toString(); }
      }
      impl._writeDB = err == null;
    }
    if(err == null) ret = impl.parse(xmlFile);
    else
    {
      impl.addError(1, "R1", "", "Eroare conectare BD: " + err, 3);
      ret = -3;
    }
    impl.scriereFisier(traceFile);
    if(con != null)
    {
      try
      {
        if(ret == 0) con.commit(); else con.rollback();
        con.close();
      }
      catch(SQLException ex)
      {
        LogTrace.log("id=" + decId + ": " + ex.toString(), 2);
        ret = -3;
      }
    }
    return ret;
  }
}

/*
 * Loads a registered AMEF document into three databases through stored-procedure calls. The first
 * database is the connection the caller passes in; the secondary and the requests (cereri)
 * databases are obtained by reflection. connectDB must run first, to prepare the primary calls and
 * read the trace setting. connectDB2 then opens and prepares the other two connections once.
 * insertMReg fills the key, registration number and date into the MReg, which insertMRegCon2 then
 * passes to the secondary database, while verificari loads certificate data into the
 * ValidatorImpl. endDeclaratie closes the document on the primary side, then commits or rolls back
 * both other connections together.
 */
package galnenix.v0;

import dec.DECDbAccessRoot;
import dec.LogTrace;
import dec.Params;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Types;

import javax.xml.bind.DatatypeConverter;

public class DbAccessImpl extends DECDbAccessRoot
{
  /**
   * Calls on the primary connection, except the two ValidariFinale ones for connections 2 and 3.
   * Each call uses index 1 as a VARCHAR output and index 2 as an INTEGER output, so the procedure
   * arguments start at index 3.
   */
  private CallableStatement cstmtEndDeclaratie, cstmtMReg, cstmtValidariFinale, cstmtValidariFinaleCon2, cstmtValidariFinaleCon3;
  /**
   * Stay null until connectDB2 succeeds. endDeclaratie uses both without a null check, so a null
   * here goes to its catch as error type 4.
   */
  private Connection _connection2, _connection3;
  private CallableStatement cstmtMRegCon2, cstmtDelCon2, cstmtVerificari;
  /**
   * Only used by trace, as the sequence column of each trace row.
   */
  public long _decId;
  
  /**
   * Copied from the A4200Trace property in connectDB, default "N". It stays null before that, so
   * trace does nothing until connectDB has run.
   */
  private String _trace;
  private PreparedStatement pstmtTrace;


  /**
   * Legarea la baza de date
   * @param connection
   * @return null=ok, altfel = mesajul erorii
   */
  @Override
  public String connectDB(Connection connection)
  {
    // Holds whatever super.connectDB returns. That value is returned after the statements are
    // prepared, even when it is not null.
    String ret = null;
    
    try
    {
      ret = super.connectDB(connection);


      cstmtEndDeclaratie    = this._connection.prepareCall("{? = call a4200_loader.end_declaratie(?, ?, ?)}");
      cstmtMReg             = this._connection.prepareCall("{? = call a4200_loader.insert_mReg(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}");
      cstmtValidariFinale   = this._connection.prepareCall("{? = call a4200_loader.validari_finale(?, ?)}");
      
      pstmtTrace            = this._connection.prepareStatement("insert into a4200_trace (secventa, operatie, durata) values (?, ?, ?)");
      // Read once per connection. A later change to the property has no effect until connectDB
      // runs again.
      _trace = Params.getProperty("A4200Trace", "N");

      return ret;
    }
    catch(Throwable ex)
    {
      // Any failure while preparing is turned into its message instead of being thrown, in line
      // with the null-means-ok contract.
      return ex.toString();
    }
  }


  /**
   * Legarea la bazele de date secundare. Conexiunile si eroarea de conectare se obtin
   * prin reflexie din validator.DECConnection
   * @param id
   * @param sterge
   * @param tipAmef 
   */
  public void connectDB2(long id, long sterge, String tipAmef)
  {
    // On later calls the early return skips both connection blocks. The statements prepared on the
    // first successful call are reused, and only the delete runs, when sterge is nonzero.
    if(this._connection2 != null)
    {
      if(sterge != 0)
        this.delCon2(id, tipAmef);
      return;
    }
     
     Class con = null;
       Method mth = null;
     try
     {   
       // The connection provider is looked up by name at run time, so this class needs no
       // compile-time dependency on it.
       con = Class.forName("validator.DECConnection");  
       mth = con.getMethod("getConnection", String.class);

       this._connection2 = (Connection) mth.invoke(null, "conAmefBonuri");
       if(this._connection2 == null)
       {
         mth = con.getMethod("getEroareConectare");

         String err = (String) mth.invoke(null);
         // The provider's own message is used only when its trimmed length is above 1. A null,
         // empty or one-character message falls back to the fixed text. The return skips the
         // requests database entirely.
         establishResults(err != null && err.trim().length() > 1 ? err : "eroare conexiune secundara", 4, 
                                                                                         "conectare la BD secundara");
         return;
       }

       this.cstmtMRegCon2 = this._connection2.prepareCall("{? = call a4200_loader.insert_mReg(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}");         
       this.cstmtDelCon2 = this._connection2.prepareCall("{? = call a4200_loader.delete_all(?, ?, ?)}");
       this.cstmtValidariFinaleCon2 = this._connection2.prepareCall("{? = call a4200_loader.validari_finale(?, ?, ?)}");

       // cstmtDelCon2 is prepared just above, so the delete can only run after a successful
       // secondary connection.
       if(sterge != 0)
         this.delCon2(id, tipAmef);

     }
     catch(Throwable ex)
     {
       establishResults(ex.toString(), 4, "conectare la BD secundara");
     }

     
     //BD cereri: verificari registru AMEF
     try
     {   
       // When the secondary connection succeeded, mth still refers to getConnection(String), so
       // the same method is invoked with the other name.
       this._connection3 = (Connection) mth.invoke(null, "conAmef");
       if(this._connection3 == null)
       {
         mth = con.getMethod("getEroareConectare");

          String err = (String) mth.invoke(null);
          establishResults(err != null && err.trim().length() > 1 ? err : "eroare conexiune cereri", 4, 
                                                                                         "conectare la BD cereri");
          return;
       }

       this.cstmtVerificari = this._connection3.prepareCall("{? = call a4200_Verificari_Reg_AMEF.verificari_registru_AMEF(?, ?, ?, ?, ?, ?, ?)}");

       this.cstmtValidariFinaleCon3 = this._connection3.prepareCall("{? = call a4200_Verificari_Reg_AMEF.validari_finale(?, ?, ?, ?)}");
     }
     catch(Throwable ex)
     {
        establishResults(ex.toString(), 4, "conectare la BD cereri");
     }
  }
  

  /** 
   * Finalizarea declaratiei; commit sau rollback pe conexiunile secundare.
   * @param err 
   * @return 
   */
  public String endDeclaratie(int err)
  {
    String str = null;



             
    int typeErr = 0;

    
    //salvarile si sumarul
    try
    {
      // Index 1 returns the message and index 2 the error type. Both are read below to decide
      // between commit and rollback.
      this.cstmtEndDeclaratie.registerOutParameter(1, Types.VARCHAR);
      this.cstmtEndDeclaratie.registerOutParameter(2, Types.INTEGER);
      this.cstmtEndDeclaratie.setInt(3, err);
      // Passes the batchInsert property to the procedure as a "batchInsert=<value>" text, default
      // N.
      this.cstmtEndDeclaratie.setString(4, "batchInsert="+Params.getProperty("batchInsert", "N"));
      
      this.cstmtEndDeclaratie.execute();


      try
      {
         str = this.cstmtEndDeclaratie.getString(1);
         typeErr = this.cstmtEndDeclaratie.getInt(2);
      }
      catch(Throwable ex)
      {
        typeErr = 4;
        // Forcing err to -3 and typeErr to 4 makes the secondary connections roll back below.
        err = -3;
        str = ex.toString();
      }
    }
    catch(Throwable ex)
    {
        typeErr = 4;
        err = -3;
        str = ex.toString();
    }

    try
    {
      // commit sau rollback pe conexiunile secundare
      if( err < 0 ||  typeErr > 1)
      {
        this._connection2.rollback();
        this._connection3.rollback();
      }
      else
      {
        this._connection2.commit();
        this._connection3.commit();
      }
    }
    catch(Throwable ex)
    {
       // A failed commit or rollback replaces the procedure's message, and typeErr 4 ensures it is
       // logged below.
       typeErr = 4; str = "connection2 sau 3: " + ex.toString();
    }
   

    if(typeErr > 1) 
    {    
        LogTrace.log("eroare endDeclaratie: " + str, 2);
    }
    
    // The return value can be null when the procedure returned no message and no step failed.
    return str;
  }
  
  
  /**
   * Urmareste durata operatiilor (doar daca A4200Trace = "D").
   * @param  tip
   * @param  durata
   */
  public void trace(String tip, long durata)
  {
    // Only the exact value "D" enables tracing, so "d" or "Y" leave it off.
    if(_trace == null || !_trace.equals("D")) return;
    try
    {
      this.pstmtTrace.setLong(1, this._decId);
      this.pstmtTrace.setString(2, tip);
      this.pstmtTrace.setLong(3, durata);
      this.pstmtTrace.executeUpdate();
    }
    catch(Throwable ex)
    {
        // Trace failures are logged and swallowed, so they never change the result of the
        // operation being timed.
        LogTrace.log("eroare trace: '" + tip + "': " + ex.toString(), 2);
    }
  }


  /**
   * Inregistrare. Completeaza in mReg: _decId, _nrInregistrare, _dataInregistrare
   * @param  mReg 
   * @return 
   */ 
  public String insertMReg(MReg mReg)
  {
    String type = "mReg";
    
    long time = System.currentTimeMillis();

    try
    {
      this.cstmtMReg.registerOutParameter(1, Types.VARCHAR);
      this.cstmtMReg.registerOutParameter(2, Types.INTEGER); 
      // Indexes 11 to 13 are outputs read back into mReg after execute. Indexes 3 to 10 are
      // inputs.
      this.cstmtMReg.registerOutParameter(11, Types.BIGINT);
      this.cstmtMReg.registerOutParameter(12, Types.VARCHAR);
      this.cstmtMReg.registerOutParameter(13, Types.VARCHAR);

      this.cstmtMReg.setString(3, mReg._an);
      this.cstmtMReg.setString(4, mReg._luna);
      this.cstmtMReg.setString(5, mReg._nui);
      this.cstmtMReg.setString(6, mReg._idData);
      this.cstmtMReg.setString(7, mReg._cif);
      this.cstmtMReg.setString(8, mReg._nrRapI);
      this.cstmtMReg.setString(9, mReg._nrRapF);
      this.cstmtMReg.setString(10, mReg._tip_amef);
      
      this.cstmtMReg.execute();
      
      // These three values are the inputs that insertMRegCon2 sends, so insertMReg must succeed
      // before it is called.
      mReg._decId = this.cstmtMReg.getLong(11);
      mReg._nrInregistrare = this.cstmtMReg.getString(12);
      mReg._dataInregistrare = this.cstmtMReg.getString(13);
      
      // The duration is recorded only on the success path. An exception skips trace and goes
      // straight to establishResults with error type 4.
      this.trace("insertMReg", System.currentTimeMillis() - time);

      return establishResults(this.cstmtMReg, type); 
    }
    catch(Throwable ex)
    {
      return establishResults(ex.toString(), 4, type);
    }
  }

  
  /**
   * MReg-con2: inregistrarea documentului in baza secundara, cu parametrii din mReg
   * @param  mReg 
   * @return 
   */
  public String insertMRegCon2(MReg mReg)
  {
    String type = "mReg Con2";


    long time = System.currentTimeMillis();
    try
    {
      this.cstmtMRegCon2.registerOutParameter(1, Types.VARCHAR);
      this.cstmtMRegCon2.registerOutParameter(2, Types.INTEGER); 

      this.cstmtMRegCon2.setString(3, mReg._nui);
      this.cstmtMRegCon2.setString(4, mReg._idData);
      this.cstmtMRegCon2.setString(5, mReg._cif);
      this.cstmtMRegCon2.setString(6, mReg._nrRapI);
      this.cstmtMRegCon2.setString(7, mReg._nrRapF);

      this.cstmtMRegCon2.setString(8, mReg._tip_amef);
      // The key, number and date come from insertMReg. Without that call, whatever values mReg
      // already holds in these fields are sent.
      this.cstmtMRegCon2.setLong(9, mReg._decId);

      this.cstmtMRegCon2.setString(10, mReg._nrInregistrare);
      this.cstmtMRegCon2.setString(11, mReg._dataInregistrare);

      this.cstmtMRegCon2.execute();

      this.trace("insertMRegCon2", System.currentTimeMillis() - time);
      return establishResults(this.cstmtMRegCon2, type); 
    }
    catch(Throwable ex)
    {
      return establishResults(ex.toString(), 4, type);
    }
  }

  /**
   * Validari finale (pt. documentul respectiv)
   * @param text 
   * @return 
   */
  public String validariFinale(String text)
  {
    String type = "validariFinale";


    long time = System.currentTimeMillis();
    try
    {
      this.cstmtValidariFinale.registerOutParameter(1, Types.VARCHAR);
      this.cstmtValidariFinale.registerOutParameter(2, Types.INTEGER); 

      // Index 3 is the only input, the text the caller supplies.
      this.cstmtValidariFinale.setString(3, text);
     
      this.cstmtValidariFinale.execute();

      this.trace("validariFinale", System.currentTimeMillis() - time);
      return establishResults(this.cstmtValidariFinale, type);
    }
    catch(Throwable ex)
    {
        return establishResults(ex.toString(), 4, type);
    }
  }


  /**
   * Validari finale pe baza secundara
   * @param cntAtentionariCertificare 
   * @param cntAtentionari 
   * @return 
   */
  public String validariFinaleCon2(long cntAtentionariCertificare, long cntAtentionari)
  {
    long time = System.currentTimeMillis();
    String type = "validariFinale Con2";

    try
    {
        this.cstmtValidariFinaleCon2.registerOutParameter(1, Types.VARCHAR);
        this.cstmtValidariFinaleCon2.registerOutParameter(2, Types.INTEGER); 

        // The two counters are passed through unchanged as indexes 3 and 4.
        this.cstmtValidariFinaleCon2.setLong(3, cntAtentionariCertificare);
        this.cstmtValidariFinaleCon2.setLong(4, cntAtentionari);

        this.cstmtValidariFinaleCon2.execute();
        this.trace("validariFinaleCon2", System.currentTimeMillis() - time);
        return establishResults(this.cstmtValidariFinaleCon2, type);
    }
    catch(Throwable ex)
    {
        return establishResults(ex.toString(), 4, type);
    }
  }

   
   /**
    * Validari finale pe baza de date AMEF (cereri)
    * @param decId    -- cheia din mReg
    * @param cntAtentionariCertificare
    * @param cntAtentionari
    * @return
    */
  public String validariFinaleCon3(long decId, long cntAtentionariCertificare, long cntAtentionari)
  {
    long time = System.currentTimeMillis();
    String type = "validariFinale Con3";

    try
    {
        this.cstmtValidariFinaleCon3.registerOutParameter(1, Types.VARCHAR);
        this.cstmtValidariFinaleCon3.registerOutParameter(2, Types.INTEGER); 


        // decId is the key filled in by insertMReg, passed first, followed by the two counters.
        this.cstmtValidariFinaleCon3.setLong(3, decId);
        this.cstmtValidariFinaleCon3.setLong(4, cntAtentionariCertificare);
        this.cstmtValidariFinaleCon3.setLong(5, cntAtentionari);

        this.cstmtValidariFinaleCon3.execute();
        this.trace("validariFinaleCon3", System.currentTimeMillis() - time);
        return establishResults(this.cstmtValidariFinaleCon3, type);
    }
    catch(Throwable ex)
    {
        return establishResults(ex.toString(), 4, type);
    }
  }

    
  /** 
   * stergere con 2
   * @param id 
   * @param tipAmef 
   * @return 
   */
  public String delCon2(long id, String tipAmef)
  {
      long time = System.currentTimeMillis();
      String type = "del_Con2";
           
      try
      {       
        this.cstmtDelCon2.registerOutParameter(1, Types.VARCHAR);
        this.cstmtDelCon2.registerOutParameter(2, Types.INTEGER); 

        // Called from connectDB2 when sterge is nonzero, with the same id and tipAmef.
        this.cstmtDelCon2.setLong(3, id);
        this.cstmtDelCon2.setString(4, tipAmef);

        this.cstmtDelCon2.execute();
        this.trace("delCon2", System.currentTimeMillis() - time);
        
        return establishResults(this.cstmtDelCon2, type);
      }
      catch(Throwable ex)      
      {
        return establishResults(ex.toString(), 4, type);
      }
  }


  /**
   * Verificari in baza de date AMEF (cereri). Completeaza in validatorImpl certificatele
   * _certPrinc si _certPrec, _tratareEroareSemnatura si _dataCertificatNUI
   * @param mReg 
   * @param validatorImpl 
   * @return 
   */
  public String verificari(MReg mReg, ValidatorImpl validatorImpl)
  {
      long time = System.currentTimeMillis();
      String type = "verificari Con3";
           
      try
      {       
        this.cstmtVerificari.registerOutParameter(1, Types.VARCHAR);
        this.cstmtVerificari.registerOutParameter(2, Types.INTEGER); 
        this.cstmtVerificari.registerOutParameter(5, Types.VARCHAR); //certificatul principal 
        this.cstmtVerificari.registerOutParameter(6, Types.VARCHAR); //certificatul precedent 
        this.cstmtVerificari.registerOutParameter(7, Types.VARCHAR); //tratare eroare semnatura
        this.cstmtVerificari.registerOutParameter(8, Types.VARCHAR); //data certificatului NUI

        this.cstmtVerificari.setString(3, mReg._nui);
        this.cstmtVerificari.setString(4, mReg._cif);

        this.cstmtVerificari.execute();

        String str = this.cstmtVerificari.getString(1);

        // A non-null message at index 1 ends the method here: the certificates are not read and
        // trace is not called. The ValidatorImpl fields keep whatever values they held before.
        if(str != null)  return establishResults(this.cstmtVerificari, type);
        else
        {
          /// Par 5 - certificatul principal (base64)
          str = this.cstmtVerificari.getString(5);
          if( str != null)
          {
              // The base64 text of index 5 is decoded in memory and exposed as a stream. A null
              // output sets the field to null instead.
              byte[] data = DatatypeConverter.parseBase64Binary(str);
              validatorImpl._certPrinc = new ByteArrayInputStream(data);
          } 
          else validatorImpl._certPrinc = null;

          ///////

          /// Par 6 - certificatul precedent (base64)
          str =  this.cstmtVerificari.getString(6);
          if( str != null)
          {
              byte[] data = DatatypeConverter.parseBase64Binary(str);
              validatorImpl._certPrec = new ByteArrayInputStream(data);
          } 
          else 
            validatorImpl._certPrec = null;

          ///

          ///Par 7 && 8 - tratare eroare + data certificat
          validatorImpl._tratareEroareSemnatura = this.cstmtVerificari.getString(7);
          // Indexes 7 and 8 are copied as plain strings, null included, with no decoding.
          validatorImpl._dataCertificatNUI = this.cstmtVerificari.getString(8);

        }
        this.trace("verificari", System.currentTimeMillis() - time);
        // Reached only when index 1 was null, so establishResults receives a statement whose
        // message output is null.
        return establishResults(this.cstmtVerificari, type);
      }
      catch(Throwable ex)
      {
        return establishResults(ex.toString(), 4, type);
      }
  }
}

// Stand-in for the declaration framework (not served by any registry): written from its callers only.
package dec;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Baza accesului la BD al unui validator. Mesajele procedurilor devin atentionari (tip 1) sau
 * erori ale documentului (tip 2 si peste; tip 4 eroare tehnica).
 */
public class DECDbAccessRoot
{
  protected Connection _connection;
  DECValidatorRoot _document;

  public String connectDB(Connection connection)
  {
    _connection = connection;
    return null;
  }

  public Connection getConnection() { return _connection; }

  public String establishResults(CallableStatement cstmt, String op) throws SQLException
  {
    return establishResults(cstmt.getString(1), cstmt.getInt(2), op);
  }

  public String establishResults(String message, int type, String op)
  {
    if(message == null || type < 1) return message;
    if(_document == null) LogTrace.log(op + ": " + message, type);
    else _document.addError(1, "BD", op, message, type == 1 ? 0 : (type >= 4 ? 3 : 2));
    return message;
  }
}

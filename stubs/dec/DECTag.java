// Stand-in for the declaration framework (not served by any registry): written from its callers only.
package dec;

/**
 * Descrierea unui tag: nume, id, numarul minim si maxim de aparitii.
 */
public class DECTag
{
  String _nume;
  int _id, _min, _max;
  boolean _flag;

  public DECTag(String nume, int id, int min, int max, boolean flag) { _nume = nume; _id = id; _min = min; _max = max; _flag = flag; }
}

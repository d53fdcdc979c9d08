// Stand-in for the declaration framework (not served by any registry): written from its callers only.
package dec;

public class LogTrace
{
  public static void log(String text, int nivel) { System.err.println("[" + nivel + "] " + text); }
}

package galnenix;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;

/**
 * Incarcatorul de clase pentru librariile de verificare a semnaturii.
 */
public class CustomClassLoader extends URLClassLoader
{
  public CustomClassLoader(List<URL> urls)
  {
    // The parent is this class's own loader, so classes loaded from the given URLs can still see
    // the application's classes.
    super(urls.toArray(new URL[0]), CustomClassLoader.class.getClassLoader());
  }
}

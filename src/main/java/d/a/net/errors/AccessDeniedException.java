/*
 * Unchecked error naming a resource the host filter refused, as RedirectingConnection throws it.
 */
package d.a.net.errors;

public class AccessDeniedException extends RuntimeException
{
  public AccessDeniedException(String resource) {
    super("no access to: " + resource);
  }
}

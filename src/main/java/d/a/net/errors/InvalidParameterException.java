/*
 * Unchecked error whose message prefixes the given text, e.g. "invalid parameter: url cannot be
 * null".
 */
package d.a.net.errors;

public class InvalidParameterException extends RuntimeException
{
  public InvalidParameterException(String parameter) {
    super("invalid parameter: " + parameter);
  }
}

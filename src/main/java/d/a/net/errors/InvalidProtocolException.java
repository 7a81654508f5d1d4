/*
 * Unchecked error naming a rejected URL scheme, e.g. "ftp" gives "invalid protocol: ftp".
 */
package d.a.net.errors;

public class InvalidProtocolException extends RuntimeException
{
  public InvalidProtocolException(String protocol) {
    super("invalid protocol: " + protocol);
  }
}

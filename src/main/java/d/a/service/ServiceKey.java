/*
 * An immutable lookup key made of a source and a name. Both fields take part in equality and
 * hashing, so equal keys find the same entry in a hash-based registry.
 */
package d.a.service;

import java.util.Objects;

public final class ServiceKey
{
  private final String source;
  private final String name;

  public ServiceKey(String source, String name)
  {
    this.source = source;
    this.name = name;
  }

  @Override
  public boolean equals(Object other)
  {
    if (!(other instanceof ServiceKey)) {
      return false;
    }
    ServiceKey key = (ServiceKey) other;
    // Objects.equals compares null fields without throwing, and two null sources count as equal.
    return Objects.equals(source, key.source) && Objects.equals(name, key.name);
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(source, name);
  }
}

/*
 * Holds a lazily fetched value in the same way. get returns the stored value, else fetches and
 * stores from primarySource, else asks fallbackSource each call without storing. setSource swaps
 * the primary and clears the value so the next get refetches.
 */
package d.a.lazy.impl;

import d.a.lazy.Provider;

public class SingleValue<T>
    implements ValueSource<T>
{
  public T value;
  public Provider<T> primarySource;
  public Provider<T> fallbackSource;

  public static SingleValue create()
  {
    return new SingleValue();
  }

  public void setSource(Provider<T> source)
  {
    this.primarySource = source;
    this.value = null;
  }

  public T get() {
    if (this.value != null)
      return this.value;
    if (this.primarySource != null) {
      this.value = this.primarySource.get();
      return this.value;
    }
    if (this.fallbackSource != null) {
      return this.fallbackSource.get();
    }
    return null;
  }
}

/*
 * Contract for a single value filled from a replaceable Provider; SingleValue implements it.
 */
package d.a.lazy.impl;

import d.a.lazy.Provider;

public interface ValueSource<T>
{
  void setSource(Provider<T> source);

  T get();
}

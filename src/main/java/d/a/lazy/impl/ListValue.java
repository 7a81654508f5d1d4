/*
 * Holds a lazily fetched list. getItems returns the stored list if non-null, else fetches and
 * stores from primarySource, else asks fallbackSource on every call without storing. A null from
 * the primary is not kept, so it is asked again next time. setSource swaps the primary and drops
 * the stored list.
 */
package d.a.lazy.impl;

import d.a.lazy.Provider;

import java.util.List;

public class ListValue<T> implements ListSource<T>
{
  public List<T> items;
  public Provider<List<T>> primarySource;
  public Provider<List<T>> fallbackSource;

  public static ListValue create()
  {
    return new ListValue();
  }

  public void setSource(Provider<List<T>> source) {
    this.primarySource = source;
    this.items = null;
  }

  public List<T> getItems() {
    if (this.items != null)
      return this.items;
    if (this.primarySource != null) {
      this.items = this.primarySource.get();
      return this.items;
    }
    if (this.fallbackSource != null) {
      return this.fallbackSource.get();
    }
    return null;
  }
}

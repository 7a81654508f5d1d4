/*
 * Contract for a holder of a list filled from a replaceable Provider; ListValue implements it.
 */
package d.a.lazy.impl;

import d.a.lazy.Provider;

import java.util.List;

public interface ListSource<T> {
  void setSource(Provider<List<T>> source);

  List<T> getItems();
}

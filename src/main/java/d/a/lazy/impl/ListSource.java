package d.a.lazy.impl;

import d.a.lazy.Provider;

import java.util.List;

public abstract interface ListSource<T> {
  public abstract void setSource(Provider<List<T>> source);

  public abstract List<T> getItems();
}

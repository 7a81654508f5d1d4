package d.a.lazy.impl;

import d.a.lazy.Provider;

public abstract interface ValueSource<T>
{
  public abstract void setSource(Provider<T> source);

  public abstract T get();
}

package d.a.service;

public abstract interface ServiceProvider<T>
{
  public abstract T getService();
}

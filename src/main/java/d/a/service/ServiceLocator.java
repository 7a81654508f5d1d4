package d.a.service;

public class ServiceLocator
{
  public static <T> T lookup(ServiceKey paramServiceKey)
  {
    return ServiceRegistry.lookup(paramServiceKey);
  }
}

/*
 * Static lookup that delegates to ServiceRegistry, so its first call triggers the registry's
 * default registration.
 */
package d.a.service;

public class ServiceLocator
{
  public static <T> T lookup(ServiceKey serviceKey)
  {
    return ServiceRegistry.lookup(serviceKey);
  }
}

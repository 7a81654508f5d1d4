/*
 * Process-wide map from ServiceKey to provider. lookup asks the registered provider for its
 * service on every call and returns null when none is registered. Loading the class runs the
 * static block, so the UBC provider is registered under source "ubc" and name "UBC" before any
 * lookup or register runs.
 */
package d.a.service;

import com.baidu.ubc.UbcServiceProvider;

import java.util.concurrent.ConcurrentHashMap;

public class ServiceRegistry
{
  private static final ConcurrentHashMap<ServiceKey, ServiceProvider<?>> services = new ConcurrentHashMap();

  public static <T> T lookup(ServiceKey serviceKey)
  {
    ServiceProvider<T> provider = (ServiceProvider<T>)services.get(serviceKey);
    if (provider != null) {
      return provider.getService();
    }
    return null;
  }

  public static <T> void register(ServiceKey serviceKey, ServiceProvider<T> provider)
  {
    services.put(serviceKey, provider);
  }

  /**
   * Builds the provider through its no-argument constructor; if that fails, the stack trace is
   * printed and nothing is registered.
   */
  private static <T> void registerClass(String source, String name, Class<? extends ServiceProvider<T>> providerClass)
  {
    ServiceKey serviceKey = new ServiceKey(source, name);
    try {
      register(serviceKey, providerClass.newInstance());
    }
    catch (InstantiationException e) {
      e.printStackTrace();
    }
    catch (IllegalAccessException e)
    {
      e.printStackTrace();
    }
  }

  private static void registerDefaults()
  {
    registerClass("ubc", "UBC", UbcServiceProvider.class);
  }

  static
  {
    registerDefaults();
  }
}

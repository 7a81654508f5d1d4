package d.a.service;

import com.baidu.ubc.UbcServiceProvider;

import java.util.concurrent.ConcurrentHashMap;

public class ServiceRegistry
{
  private static final ConcurrentHashMap<ServiceKey, ServiceProvider<?>> services = new ConcurrentHashMap();

  public static <T> T lookup(ServiceKey serviceKey)
  {
    ServiceProvider<T> localServiceProvider = (ServiceProvider<T>)services.get(serviceKey);
    if (localServiceProvider != null) {
      return localServiceProvider.getService();
    }
    return null;
  }

  public static <T> void register(ServiceKey paramServiceKey, ServiceProvider<T> paramServiceProvider)
  {
    services.put(paramServiceKey, paramServiceProvider);
  }

  private static <T> void registerClass(String source, String name, Class<? extends ServiceProvider<T>> localClass)
  {
    ServiceKey localServiceKey = new ServiceKey(source, name);
    try {
      register(localServiceKey, localClass.newInstance());
    }
    catch (InstantiationException localInstantiationException) {
      localInstantiationException.printStackTrace();
    }
    catch (IllegalAccessException localIllegalAccessException)
    {
      localIllegalAccessException.printStackTrace();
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

/*
 * Provider that builds its service once, on the first getService, under a lock on itself. If
 * createService throws ServiceException, debug builds print and rethrow it; otherwise null is
 * returned and the next call tries again.
 */
package d.a.service;

import app.sdk.platform.debug.DebugFlags;

public abstract class SingletonService<T>
  implements ServiceProvider<T>
{
  public static final boolean DEBUG = DebugFlags.isDebug();

  private T instance = null;

  public final T getService()
  {
    synchronized (this)
    {
      if (this.instance == null)
      {
        try {
          this.instance = createService();
        } catch (ServiceException e) {
          if (DEBUG) {
            e.printStackTrace();
            throw e;
          }
        }
      }
    }

    return this.instance;
  }

  protected abstract T createService();
}

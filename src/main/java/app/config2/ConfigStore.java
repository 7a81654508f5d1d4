package app.config2;

/**
 * Storage for the client id, app and config versions, switch config and upload timing.
 */
public interface ConfigStore
{
  public abstract String getAppVersion();
  
  public abstract long getLastUploadTime();
  
  public abstract void setLastUploadTime(long paramLong);
  
  public abstract void setConfVersion(String paramString);
  
  public abstract String getConfVersion();
  
  public abstract String getSwitchConfig();
  
  public abstract String getClientId();
  
  public abstract void setUploadInterval(long paramLong);
  
  public abstract void setAppVersion(String paramString);
  
  public abstract void setSwitchConfig(String paramString);
  
  public abstract void setClientId(String paramString);
}

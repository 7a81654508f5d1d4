/*
 * Contract for persisting client settings: the app version, configuration version, switch
 * configuration, client id and last upload time can be read and written, while the upload interval
 * can only be written.
 */
package app.config2;

public interface ConfigStore
{
  public abstract String getAppVersion();
  
  public abstract long getLastUploadTime();
  
  public abstract void setLastUploadTime(long time);
  
  public abstract void setConfVersion(String version);
  
  public abstract String getConfVersion();
  
  public abstract String getSwitchConfig();
  
  public abstract String getClientId();
  
  public abstract void setUploadInterval(long intervalMillis);
  
  public abstract void setAppVersion(String version);
  
  public abstract void setSwitchConfig(String config);
  
  public abstract void setClientId(String clientId);
}

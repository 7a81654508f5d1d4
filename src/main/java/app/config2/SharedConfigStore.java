/*
 * Implements ConfigStore on one SharedPreferences file named "abtesting", opened in private mode
 * through PrefsHelper, with one key per setting. Getters return fixed defaults when a key is
 * missing: "" for strings and "0" for the configuration version. Each setter opens an editor, puts
 * a single value and calls apply(). apply() updates the in-memory preferences at once and writes
 * to disk in the background.
 */
package app.config2;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import app.util.StatisticPaths;
import common.prefs.PrefsHelper;

public class SharedConfigStore implements ConfigStore
{
  /**
   * The file is opened once per instance, when the field is initialised, so all methods share the
   * same preferences object.
   */
  private final SharedPreferences prefs = PrefsHelper.getPreferences("abtesting", Context.MODE_PRIVATE);
  
  public SharedConfigStore(Context context) {}
  
  @Override
  public String getAppVersion()
  {
    return prefs.getString("app_version", "");
  }
  
  @Override
  public void setLastUploadTime(long time)
  {
    SharedPreferences.Editor localEditor = prefs.edit();
    localEditor.putLong("last_upload_time", time);
    localEditor.apply();
  }
  
  @Override
  public void setConfVersion(String version)
  {
    SharedPreferences.Editor localEditor = prefs.edit();
    localEditor.putString("conf_version", version);
    localEditor.apply();
  }
  
  @Override
  public String getConfVersion()
  {
    // A missing configuration version reads as "0", not "", so callers that compare versions get a
    // numeric-looking baseline.
    return prefs.getString("conf_version", "0");
  }
  
  @Override
  public String getSwitchConfig()
  {
    return prefs.getString("switch_config", "");
  }
  
  @Override
  public String getClientId()
  {
    return prefs.getString("client_id", "");
  }
  
  @Override
  public void setUploadInterval(long intervalMillis)
  {
    SharedPreferences.Editor localEditor = prefs.edit();
    localEditor.putLong("upload_interval", intervalMillis);
    localEditor.apply();
  }
  
  @Override
  public void setAppVersion(String version)
  {
    // Null or empty versions are ignored, so an empty argument can never clear a stored app
    // version.
    if (!TextUtils.isEmpty(version))
    {
      SharedPreferences.Editor localEditor = prefs.edit();
      localEditor.putString("app_version", version);
      localEditor.apply();
    }
  }
  
  @Override
  public void setSwitchConfig(String config)
  {
    SharedPreferences.Editor localEditor = prefs.edit();
    // Unlike setAppVersion, this writes null or empty values as given.
    localEditor.putString("switch_config", config);
    localEditor.apply();
  }
  
  @Override
  public void setClientId(String clientId)
  {
    SharedPreferences.Editor localEditor = prefs.edit();
    localEditor.putString("client_id", clientId);
    localEditor.apply();
  }
  
  @Override
  public long getLastUploadTime()
  {
    // With no stored time, this falls back to StatisticPaths.ZERO.
    return prefs.getLong("last_upload_time", StatisticPaths.ZERO);
  }
}

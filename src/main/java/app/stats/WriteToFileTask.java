package app.stats;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import app.config.ExperimentManager;
import app.stats.cache.StatItem;
import app.util.FileUtils;
import app.util.Logger;
import app.util.StatisticPaths;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Background thread that appends a batch of events as JSON rows to the statistics file. It rolls
 * the file to a backup when the file is large enough or an upload is forced, then reports the
 * outcome.
 */
public class WriteToFileTask
  extends Thread
{
  private Context context;
  private Collection<StatItem> events;
  private boolean forceUpload;
  private WeakReference<Handler> handlerRef;
  private ExperimentManager manager;
  
  WriteToFileTask(Context paramContext, Handler paramHandler, Collection<StatItem> paramCollection, boolean paramBoolean)
  {
    context = paramContext;
    handlerRef = new WeakReference<>(paramHandler);
    events = paramCollection;
    forceUpload = paramBoolean;
    manager = ExperimentManager.getInstance(context);
  }
  
  private String mergeJson(String paramString, ArrayList<JSONArray> paramArrayList)
  {
    // Missing or unparseable existing content is replaced by a new array, so a corrupt file
    // doesn't block new rows.
    JSONArray localJSONArray = null;
    if (paramString != null) {
      try
      {
        localJSONArray = new JSONArray(paramString);
      }
      catch (JSONException localJSONException)
      {
        Logger.warn("WriteToFileTask", "writeDataToFile, create savedData to Json, JSONException!", localJSONException);
        localJSONArray = null;
      }
    }
    JSONArray localJSONArray1 = localJSONArray;
    if (localJSONArray1 == null) {
      localJSONArray1 = new JSONArray();
    }
    for (JSONArray localRow : paramArrayList) {
      // Each event is appended as a nested array, giving [[type,id,key,value,timestamp],...].
      localJSONArray1.put(localRow);
    }
    return localJSONArray1.toString();
  }
  
  private ArrayList<JSONArray> buildRows() {
        ArrayList<JSONArray> logStats = new ArrayList<>(events.size());
        // The try wraps the whole loop, so a JSONException stops at that event and only the rows
        // built before it are returned.
        try {
            JSONArray array;
            for (StatItem stat : events) {
                array = new JSONArray();
                array.put(0, stat.getEventType());
                array.put(1, stat.getEventId());
                array.put(2, stat.getEventKey());
                array.put(3, stat.getEventValue());
                array.put(4, stat.getTimestamp());
                logStats.add(array);
            }
        } catch (JSONException e) {
            Logger.warn("WriteToFileTask", "create save logItem failure!", e);
        }
        return logStats;
    }
  
  private void notifyResult(boolean paramBoolean)
  {
    Handler localHandler = handlerRef.get();
    if (localHandler != null) {
      // The result goes to the writer's handler as 5002; nothing is sent if that handler has been
      // collected.
      localHandler.sendMessage(localHandler.obtainMessage(5002, Boolean.valueOf(paramBoolean)));
    }
  }
  
  private boolean saveData(ArrayList<JSONArray> paramArrayList, boolean paramBoolean)
  {
    File localFile = StatisticPaths.getStatisticsDir(context);
    FileUtils.ensureDirectory(localFile);
    // The file is named after the client id, or the statistics app id when the client id is empty.
    String str = ExperimentManager.getInstance(context).getClientId();
    if (TextUtils.isEmpty(str)) {
      str = StatisticPaths.getStatisticsAppId();
    }
    File localFile2 = new File(localFile, str);
    if ((paramArrayList != null) && (paramArrayList.size() > 0)) {
      writeToFile(paramArrayList, localFile2);
    }
    boolean bool = false;
    // The size check runs after the append, so the batch that crosses getMaxBytes triggers the
    // roll.
    if (localFile2.length() >= manager.getConfig().getMaxBytes()) {
      bool = true;
    }
    Logger.info("WriteToFileTask", " save data to file forceUpload: " + paramBoolean + " reach file size limit: " + bool);
    // Roll the file when a forced upload finds it non-empty, or when it has reached the size
    // limit.
    if (((paramBoolean) && (localFile2.length() > 0L)) || (bool))
    {
      boolean renameToBackup = FileUtils.renameToBackup(localFile, localFile2, str);
      bool = false;
      if (renameToBackup) {
        bool = true;
      }
    }
    else
    {
      bool = false;
    }
    // Returns true if an upload was forced or a rename succeeded; a forced request returns true
    // even when the file was empty.
    if (bool) {
      paramBoolean = true;
    }
    return paramBoolean;
  }
  
  private void writeToFile(ArrayList<JSONArray> paramArrayList, File paramFile)
  {
    if (!FileUtils.createFileIfAbsent(paramFile))
    {
      Logger.debug("WriteToFileTask", "create save file failure!");
      return;
    }
    Logger.info("WriteToFileTask", "start write to file, file path = " + paramFile.getAbsolutePath());
    // Existing content is read, merged with the new rows, and the whole file is rewritten.
    String str1 = FileUtils.readFileToString(paramFile, true);
    String str2 = mergeJson(str1, paramArrayList);
    FileUtils.writeStringToFile(paramFile, str2, true);
  }
  
  @Override
  public void run()
  {
    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
    ArrayList<JSONArray> localArrayList = null;
    if ((events != null) && (events.size() > 0)) {
      localArrayList = buildRows();
    }
    boolean bool = false;
    // Skips file work when there are no rows and no forced upload.
    if ((forceUpload) || ((localArrayList != null) && (localArrayList.size() > 0)))
    {
      bool = saveData(localArrayList, forceUpload);
      Logger.info("WriteToFileTask", " has upload file: " + bool);
    }
    // Always notify, even when nothing was written; otherwise the writer stays marked as writing
    // and stops draining its queue.
    notifyResult(bool);
  }
}

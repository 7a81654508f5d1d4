/*
 * Background thread that writes one batch of events to the statistics file, then reports back
 * through a weakly held handler. Each event becomes a five-element JSON array of type, id, key,
 * value and timestamp. These rows are appended to the JSON array already stored in a file named
 * after the client id. The file is renamed to a backup when an upload is forced or the file
 * reaches the configured byte limit. The thread always finishes by posting message 5002, whose
 * Boolean tells the writer whether to request an upload.
 */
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

public class WriteToFileTask
  extends Thread
{
  private Context context;
  private Collection<StatItem> events;
  private boolean forceUpload;
  private WeakReference<Handler> handlerRef;
  private ExperimentManager manager;
  
  WriteToFileTask(Context context, Handler handler, Collection<StatItem> events, boolean forceUpload)
  {
    this.context = context;
    handlerRef = new WeakReference<>(handler);
    this.events = events;
    this.forceUpload = forceUpload;
    manager = ExperimentManager.getInstance(context);
  }
  
  /**
   * Existing content that fails to parse as a JSON array is discarded, and a null read starts a
   * fresh array. For example, saved "[[1,2,"k","v",10]]" plus one new row gives an array of two
   * rows.
   */
  private String mergeJson(String savedData, ArrayList<JSONArray> rows)
  {
    JSONArray savedArray = null;
    if (savedData != null) {
      try
      {
        savedArray = new JSONArray(savedData);
      }
      catch (JSONException e)
      {
        Logger.warn("WriteToFileTask", "writeDataToFile, create savedData to Json, JSONException!", e);
        savedArray = null;
      }
    }
    JSONArray merged = savedArray;
    if (merged == null) {
      merged = new JSONArray();
    }
    for (JSONArray row : rows) {
      merged.put(row);
    }
    return merged.toString();
  }
  
  private ArrayList<JSONArray> buildRows() {
        ArrayList<JSONArray> logStats = new ArrayList<>(events.size());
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
  
  private void notifyResult(boolean hasUploadFile)
  {
    Handler handler = handlerRef.get();
    if (handler != null) {
      handler.sendMessage(handler.obtainMessage(5002, Boolean.valueOf(hasUploadFile)));
    }
  }
  
  private boolean saveData(ArrayList<JSONArray> rows, boolean forceUpload)
  {
    File dir = StatisticPaths.getStatisticsDir(context);
    FileUtils.ensureDirectory(dir);
    // The file is named after the client id, or the statistics app id when the client id is empty.
    String fileName = ExperimentManager.getInstance(context).getClientId();
    if (TextUtils.isEmpty(fileName)) {
      fileName = StatisticPaths.getStatisticsAppId();
    }
    File file = new File(dir, fileName);
    if ((rows != null) && (rows.size() > 0)) {
      writeToFile(rows, file);
    }
    boolean rollFile = false;
    // The limit is inclusive: a file exactly at getMaxBytes() is rolled.
    if (file.length() >= manager.getConfig().getMaxBytes()) {
      rollFile = true;
    }
    Logger.info("WriteToFileTask", " save data to file forceUpload: " + forceUpload + " reach file size limit: " + rollFile);
    // An empty file is not rolled even when forced, but a file over the limit is rolled whether or
    // not the upload was forced.
    if (((forceUpload) && (file.length() > 0L)) || (rollFile))
    {
      boolean renameToBackup = FileUtils.renameToBackup(dir, file, fileName);
      rollFile = false;
      if (renameToBackup) {
        rollFile = true;
      }
    }
    else
    {
      rollFile = false;
    }
    if (rollFile) {
      forceUpload = true;
    }
    // The result is true when the caller forced an upload or the rename to a backup succeeded. For
    // example, an unforced write that pushes the file past the limit and renames it returns true.
    return forceUpload;
  }
  
  private void writeToFile(ArrayList<JSONArray> rows, File file)
  {
    // If the file cannot be created, this batch's rows are dropped without being saved.
    if (!FileUtils.createFileIfAbsent(file))
    {
      Logger.debug("WriteToFileTask", "create save file failure!");
      return;
    }
    Logger.info("WriteToFileTask", "start write to file, file path = " + file.getAbsolutePath());
    String savedData = FileUtils.readFileToString(file, true);
    String merged = mergeJson(savedData, rows);
    // The string written back holds the previous content plus the new rows, because mergeJson
    // starts from the saved array.
    FileUtils.writeStringToFile(file, merged, true);
  }
  
  @Override
  public void run()
  {
    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
    ArrayList<JSONArray> rows = null;
    if ((events != null) && (events.size() > 0)) {
      rows = buildRows();
    }
    boolean hasUploadFile = false;
    // The file is touched only when there are rows to write or an upload is forced. An unforced
    // empty batch skips straight to the notification.
    if ((forceUpload) || ((rows != null) && (rows.size() > 0)))
    {
      hasUploadFile = saveData(rows, forceUpload);
      Logger.info("WriteToFileTask", " has upload file: " + hasUploadFile);
    }
    // The notification is sent on every path, because the writer clears its busy state and starts
    // the next queued task only when it receives 5002.
    notifyResult(hasUploadFile);
  }
}

package app.stats;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.config.ExperimentStatisticPoster;
import app.stats.cache.StatItem;
import app.util.Logger;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Runs queued batches one at a time on background threads, coordinated through the main looper.
 */
public class FileCacheWriter
{
  private Context context;
  private Handler handler;
  private ExperimentStatisticPoster poster;
  private ConcurrentLinkedQueue<WriteTask> queue;
  /**
   * True while a WriteToFileTask is running; it is only changed from the main looper.
   */
  private volatile boolean writing = false;
  
  public FileCacheWriter(Context paramContext, ExperimentStatisticPoster paramExperimentStatisticPoster)
  {
    context = paramContext;
    poster = paramExperimentStatisticPoster;
    queue = new ConcurrentLinkedQueue<>();
    handler = new WriterHandler(this, Looper.getMainLooper());
  }
  
  private void writeNext()
  {
    WriteTask localWriteTask = queue.poll();
    boolean bool;
    if (localWriteTask != null)
    {
      Logger.info("FileCacheWriter", "handle save data to file!");
      // The task reports back to this handler with 5002 when it finishes.
      new WriteToFileTask(context, handler, localWriteTask.events, localWriteTask.forceUpload).start();
      bool = true;
    }
    else
    {
      bool = false;
    }
    // Stays false when the queue was empty, so the next enqueue starts a new task.
    writing = bool;
  }
  
  public void enqueue(Collection<StatItem> paramCollection, boolean paramBoolean)
  {
    String str;
    if (paramCollection != null) {
      str = String.valueOf(paramCollection.size());
    } else {
      str = "null";
    }
    Logger.info("FileCacheWriter", "add staticstic to write queue, data = " + str + ", force upload = " + paramBoolean);
    // The queue is concurrent, so this can be called from any thread; message 5001 moves the start
    // onto the main looper.
    queue.offer(new WriteTask(paramCollection, paramBoolean));
    handler.sendEmptyMessage(5001);
  }
  
  private static final class WriterHandler
    extends Handler
  {
    private WeakReference<FileCacheWriter> writer;
    
    private WriterHandler(FileCacheWriter paramFileCacheWriter, Looper paramLooper)
    {
      super(paramLooper);
      writer = new WeakReference<>(paramFileCacheWriter);
    }
    
    // 5001: start writing if idle, 5002: a write finished (obj tells whether a file is ready to upload)
    @Override
    public void handleMessage(Message paramMessage)
    {
      FileCacheWriter localFileCacheWriter = writer.get();
      if (localFileCacheWriter == null) {
        return;
      }
      switch (paramMessage.what)
      {
      default: 
        super.handleMessage(paramMessage);
        return;
      case 5002: 
        // True means a file was rolled for upload or a forced upload was requested.
        if (((Boolean)paramMessage.obj).booleanValue()) {
          localFileCacheWriter.poster.requestUpload();
        }
        // Clear the flag only when nothing is queued; otherwise start the next task at once,
        // keeping writes serial.
        if (localFileCacheWriter.queue.peek() == null)
        {
          localFileCacheWriter.writing = false;
          return;
        }
        break;
      case 5001: 
        // A queued batch waits for the running task's 5002 instead of starting a second thread.
        if (localFileCacheWriter.writing) {
          return;
        }
        break;
      }
      localFileCacheWriter.writeNext();
    }
  }
  
  private static class WriteTask
  {
    /**
     * Null for a forced upload with no new events.
     */
    private Collection<StatItem> events;
    private boolean forceUpload;
    
    private WriteTask(Collection<StatItem> paramCollection, boolean paramBoolean)
    {
      events = paramCollection;
      forceUpload = paramBoolean;
    }
  }
}

/*
 * Serialises writes of event batches to the statistics file. enqueue adds a task to a concurrent
 * queue and posts message 5001 to a main-looper handler. If no write is running, that message
 * starts a WriteToFileTask thread for the next task. When the thread finishes, it posts 5002. The
 * handler then requests an upload if the thread reports a file ready, and either starts the next
 * task or marks the writer idle. As a result, only one write thread runs at a time.
 */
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

public class FileCacheWriter
{
  private Context context;
  private Handler handler;
  private ExperimentStatisticPoster poster;
  private ConcurrentLinkedQueue<WriteTask> queue;
  /**
   * This flag is true from the moment a write thread starts until a 5002 finds the queue empty. It
   * is read and written on the main looper, and volatile makes it visible to other threads.
   */
  private volatile boolean writing = false;
  
  public FileCacheWriter(Context context, ExperimentStatisticPoster poster)
  {
    this.context = context;
    this.poster = poster;
    queue = new ConcurrentLinkedQueue<>();
    handler = new WriterHandler(this, Looper.getMainLooper());
  }
  
  private void writeNext()
  {
    WriteTask task = queue.poll();
    boolean started;
    if (task != null)
    {
      Logger.info("FileCacheWriter", "handle save data to file!");
      new WriteToFileTask(context, handler, task.events, task.forceUpload).start();
      started = true;
    }
    else
    {
      started = false;
    }
    // writing is set to false when the queue is empty, so the next 5001 starts a thread
    // immediately.
    writing = started;
  }
  
  public void enqueue(Collection<StatItem> events, boolean forceUpload)
  {
    String size;
    if (events != null) {
      size = String.valueOf(events.size());
    } else {
      size = "null";
    }
    Logger.info("FileCacheWriter", "add staticstic to write queue, data = " + size + ", force upload = " + forceUpload);
    queue.offer(new WriteTask(events, forceUpload));
    // The handler decides on the main looper whether to start a write, so calling enqueue while a
    // write is running only leaves the task queued.
    handler.sendEmptyMessage(5001);
  }
  
  private static final class WriterHandler
    extends Handler
  {
    private WeakReference<FileCacheWriter> writer;
    
    private WriterHandler(FileCacheWriter writer, Looper looper)
    {
      super(looper);
      this.writer = new WeakReference<>(writer);
    }
    
    // 5001: start writing if idle, 5002: a write finished (obj tells whether a file is ready to upload)
    @Override
    public void handleMessage(Message message)
    {
      FileCacheWriter writer = this.writer.get();
      if (writer == null) {
        return;
      }
      switch (message.what)
      {
      default: 
        super.handleMessage(message);
        return;
      case 5002: 
        // obj is the Boolean posted by WriteToFileTask.notifyResult, which is true when the
        // finished write left a file to upload.
        if (((Boolean)message.obj).booleanValue()) {
          writer.poster.requestUpload();
        }
        if (writer.queue.peek() == null)
        {
          writer.writing = false;
          return;
        }
        break;
      case 5001: 
        // A running write is not interrupted, because its 5002 on completion picks up the queued
        // task.
        if (writer.writing) {
          return;
        }
        break;
      }
      writer.writeNext();
    }
  }
  
  private static class WriteTask
  {
    private Collection<StatItem> events;
    private boolean forceUpload;
    
    private WriteTask(Collection<StatItem> events, boolean forceUpload)
    {
      this.events = events;
      this.forceUpload = forceUpload;
    }
  }
}

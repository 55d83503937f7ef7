/*
 * Samples the stack of a Handler's looper thread into a bounded list that is shared under a lock,
 * and hands out recent samples that were not collected before. captureStackSample suspends the
 * thread, reads its stack as text, times the read, and appends the sample while keeping at most 32
 * entries. collectRecentSamples returns unseen samples newer than 200 seconds and marks them as
 * collected. run resets the state to idle with the base 5000 ms timeout. isTimedOut can only be
 * true while idle is false.
 */
package unnamed;

import android.os.Handler;
import android.os.SystemClock;

import com.tencent.rmonitor.base.thread.suspend.ThreadSuspend;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public final class ThreadStackSampler implements Runnable {
   public final Handler handler;
   public final String threadName;
   public long startUptime;
   public final long baseTimeoutMillis;
   public long timeoutMillis;
   public boolean idle;
   /**
    * Also serves as the lock for capture and collection; new samples are appended at the end and
    * the oldest are removed from the head.
    */
   public final List samples = new LinkedList();

   public ThreadStackSampler(Handler handler, String threadName) {
      this.handler = handler;
      this.threadName = threadName;
      this.baseTimeoutMillis = 5000L;
      this.timeoutMillis = this.baseTimeoutMillis;
      this.idle = true;
   }

   public final boolean isTimedOut() {
      // With startUptime 10000 and timeout 5000, this returns true from uptime 15000 onward, but
      // only while not idle.
      return !this.idle && SystemClock.uptimeMillis() >= this.startUptime + this.timeoutMillis;
   }

   public final long getElapsedMillis() {
      return SystemClock.uptimeMillis() - this.startUptime;
   }

   public final List collectRecentSamples() {
      // Wall-clock time, to match the timeMillis that captureStackSample stores in each sample.
      long nowMillis = System.currentTimeMillis();
      synchronized(this.samples) {
         List result = new ArrayList(this.samples.size());

         for(int index = 0; index < this.samples.size(); ++index) {
            StackSample sample = (StackSample)this.samples.get(index);
            // Only samples younger than 200 seconds that were not handed out before
            if (!sample.collected && nowMillis - sample.timeMillis < 200000L) {
               result.add(sample);
               sample.collected = true;
            }
         }

         return result;
      }
   }

   public final void captureStackSample() {
      int MAX_LENGTH = 1024;
      String noTraceMessage = "Thread does not have stack trace.\n";
      String errorPrefix = "getStackTrace() encountered:\n";
      StringBuilder builder = new StringBuilder(MAX_LENGTH);
      long start = System.nanoTime();
      try {
         // The thread is suspended while its stack is read
         long token = ThreadSuspend.c().a(this.getThread());
         StackTraceElement[] stackTrace = this.getThread().getStackTrace();
         // Resumes the thread using the token returned by the suspend call.
         ThreadSuspend.c().d(token);
         if (stackTrace.length == 0) {
            builder.append(noTraceMessage);
         } else {
            for (StackTraceElement item : stackTrace) {
               builder.append(item);
               builder.append("\n");
            }
         }
      } catch (SecurityException e) {
         builder.append(errorPrefix);
         builder.append(e.getMessage());
         builder.append("\n");
         Logger2.logException(e);
      }
      // The measured cost covers suspending the thread, reading its stack and building the text.
      long end = System.nanoTime();

      StackSample sample = new StackSample(builder.toString(), System.currentTimeMillis());
      sample.costNanos = end - start;
      String name = this.getThread().getName();
      sample.threadName = name != null ? name : "";
      synchronized(this.samples) {
         // Drops the oldest samples from the head until fewer than 32 remain, so the list never
         // holds more than 32 samples after the add.
         while(this.samples.size() >= 32) {
            this.samples.remove(0);
         }

         this.samples.add(sample);
      }
   }

   public final Thread getThread() {
      return this.handler.getLooper().getThread();
   }

   @Override
   public final void run() {
      // Running, for example when posted to the handler, returns the sampler to idle and restores
      // the base timeout.
      this.idle = true;
      this.timeoutMillis = this.baseTimeoutMillis;
   }
}

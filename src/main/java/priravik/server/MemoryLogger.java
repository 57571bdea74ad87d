/*
 * Runs a background thread that periodically writes JVM diagnostics to the "mem" application log
 * through Boot.appLog. Each pass logs thread counts and heap and non-heap usage. It then logs the
 * top three stack frames of each listed thread with a line of its CPU time, user time, block count
 * and wait count. It ends with summed CPU and user time against JVM uptime, plus heap figures in
 * KB. start launches the loop, which sleeps between passes for the interval in minutes read from
 * the global settings.
 */
package priravik.server;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Date;

public class MemoryLogger implements Runnable {

  private Thread m_thread;

  /**
   * Any exception during a pass is printed and swallowed, so one failed snapshot does not end the
   * logging loop.
   */
  private void dumpThreadUsage() {
    try {
      RuntimeMXBean bean = ManagementFactory.getRuntimeMXBean();
      ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();

      Boot.appLog("-----------------------------------------------------------------------", "mem");
      Boot.appLog("Snapshot at " + new Date().toGMTString(), "mem");

      StringBuilder sb = new StringBuilder();
      sb.append("MemLog tcount=").append(threadBean.getThreadCount()).
          append("\ttotal-started-tcount=").
          append(threadBean.getTotalStartedThreadCount()).
          append("\tdaemon-tcount=").append(threadBean.getDaemonThreadCount()).
          append("\tpeak-tcount=").append(threadBean.getPeakThreadCount()).
          append("\theap-memory-usage=").append(ManagementFactory.
          getMemoryMXBean().getHeapMemoryUsage()).
          append("\tnon-heap-memory-usage=").append(ManagementFactory.
          getMemoryMXBean().getNonHeapMemoryUsage());
      Boot.appLog(sb.toString(), "mem");

      long lCpuTime = 0;
      long lUserTime = 0;

      // Requests the full stack depth, though only three frames per thread are logged. Entries are
      // null for threads that ended after their ids were listed, and the loop skips those.
      ThreadInfo[] infos = threadBean.
          getThreadInfo(threadBean.getAllThreadIds(), Integer.MAX_VALUE);

      for (int i = 0; i < infos.length; i++) {
        if (infos[i] != null) {
          StackTraceElement[] steArr = infos[i].getStackTrace();

          // Logs at most the innermost three frames, so a thread with an empty stack logs none.
          // The prefix i is the array position, not the thread id, and it ties these lines to the
          // summary line below.
          for (int x = 0; x < Math.min(3, steArr.length); ++x) {
            sb = new StringBuilder();

            sb.append(" MemLog ").append(i).append("\t\t").append(steArr[x].
                getMethodName()).append("\tin ").append(steArr[x].
                getClassName());

            Boot.appLog(sb.toString(), "mem");
          }

          StringBuilder sb2 = new StringBuilder();
          // ThreadMXBean times are in nanoseconds, and dividing by 1,000,000 gives milliseconds:
          // 2,500,000,000 ns logs as cms=2500.
          sb2.append(" MemLog ").append(i).append("\tid=").append(infos[i].
              getThreadId()).
              append("\tname=").append(infos[i].getThreadName()).
              append("\tcms=").append(threadBean.getThreadCpuTime(infos[i].
              getThreadId()) / (long) 1000000).append("\tums=").
              append(threadBean.getThreadUserTime(infos[i].getThreadId()) /
                     (long) 1000000).
              append("\tbcnt=").append(infos[i].getBlockedCount()).
              append("\twcnt=").append(infos[i].getWaitedCount()).
              append("\tste=").append(steArr == null ? "null" : steArr.length).
              toString();

          Boot.appLog(sb2.toString(), "mem");

          // Sums are kept in nanoseconds and converted to milliseconds once after the loop, so
          // truncation happens only once.
          lCpuTime += threadBean.getThreadCpuTime(infos[i].getThreadId());
          lUserTime += threadBean.getThreadUserTime(infos[i].getThreadId());
        }
      }

      lCpuTime = lCpuTime / (long) 1000000;
      lUserTime = lUserTime / (long) 1000000;
      long lTotalTime = bean.getUptime();

      sb = new StringBuilder();
      // The percentages compare summed thread time with wall-clock uptime: 1500 ms of CPU over
      // 60000 ms of uptime gives 2.5, and with several cores busy the figure can exceed 100. u/f/m
      // is used (total minus free), free and maximum heap, each in KB.
      sb.append("MemLog tcpu-ms=").append(lCpuTime).
          append("\ttuser-ms=").append(lUserTime).
          append("\ttotal uptime=").append(lTotalTime).
          append("\ttcpu%=").append((double) lCpuTime / (double) lTotalTime *
                                    100.0).
          append("\ttuser%=").append((double) lUserTime / (double) lTotalTime *
                                     100.0).
          append("\tu/f/m=").append(
                                   (Runtime.getRuntime().totalMemory() -
                                    Runtime.getRuntime().freeMemory()) / 1024).
          append("/").append(
                                                              Runtime.
                                                              getRuntime().
                                                              freeMemory() /
                                                              1024).
          append("/").append(Runtime.getRuntime().maxMemory() / 1024);

      Boot.appLog(sb.toString(), "mem");
    } catch (Exception err) {
      err.printStackTrace();
    }
  }

  public void start() {
    // Each call creates and starts a new thread and replaces m_thread, so calling start twice runs
    // two logging loops.
    m_thread = new Thread(this, "MSS-MemoryLogger");
    m_thread.start();
  }

  public void run() {
    Boot.appLog("MemoryLogger starting");

    try {
      while (true) {
        dumpThreadUsage();

        try {
          // The interval is read again on every pass, so a settings change applies after the
          // current sleep. An interrupted sleep is ignored and the next pass runs at once.
          Thread.sleep(Boot.getGlobalSettings(false).getMemoryLoggerInterval() *
                       60000L);
        } catch (Exception err) {
          ;
        }
      }
    } catch (Throwable err) {
      ;
    } finally {
      // Reached only when an Error escapes, because Exceptions are caught inside the loop; the
      // thread then ends after logging this line.
      Boot.appLog("MemoryLogger stopping");
    }
  }
}

/*
 * Declares getters for a start and end time, a total message count and maximum, minimum and
 * average latency, plus the set of Type values getValidBenchmarks reports.
 */
package com.sybase.esp.sdk.data;

import java.util.Date;
import java.util.EnumSet;

public interface Benchmarks
{
  enum Type
  {
    MAX_LATENCY,
    MIN_LATENCY,
    AVERAGE_LATENCY,  
    THROUGHPUT
  }
  
  EnumSet<Type> getValidBenchmarks();
  
  Date getStartTime();
  Date getEndTime();
  
  long getTotalMessageCount();  
  long getMaximumLatency();
  long getMinimumLatency();
  long getAverageLatency();
  
  String toString();
}

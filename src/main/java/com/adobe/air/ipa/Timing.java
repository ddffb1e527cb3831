package com.adobe.air.ipa;

/**
 * Time spent on one named piece of work. Orders the slowest first, so a PriorityQueue of them
 * polls the largest time first.
 */
public class Timing implements Comparable<Timing>
{
    public long timeMS;
    public String name;

    public Timing(long timeMS, String name)
    {
        this.timeMS = timeMS;
        this.name = name;
    }

    @Override
    public int compareTo(Timing other)
    {
        return Long.compare(other.timeMS, timeMS);
    }
}

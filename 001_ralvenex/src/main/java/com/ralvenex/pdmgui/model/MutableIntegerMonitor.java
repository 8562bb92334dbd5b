package com.ralvenex.pdmgui.model;

/**
 * A thread safe mutable integer object that notifies waiting threads when decreased
 */
public class MutableIntegerMonitor
{
    private int integer;

    /**
     * Mutable integer constructor defaulting to 0.
     */
    public MutableIntegerMonitor()
    {
        this(0);
    }

    /**
     * Mutable integer constructor
     * @param initValue the integer init value
     */
    private MutableIntegerMonitor(int initValue)
    {
        integer = initValue;
    }

    /**
     * Thread safe integer increase
     */
    public synchronized void increase()
    {
        integer++;
    }

    /**
     * Thread safe integer decrease
     */
    public synchronized void decrease()
    {
        integer--;
        // Wakes every thread waiting on this object so that they can check whether the count has
        // dropped far enough.
        notifyAll();
    }

    /**
     * @return the integer value
     */
    public synchronized int get()
    {
        return integer;
    }
}

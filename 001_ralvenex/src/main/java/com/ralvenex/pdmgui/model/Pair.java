package com.ralvenex.pdmgui.model;

/**
 * This is a simple class that maintains a pair of two objects
 * 
 * @param <J>
 *        The first object type
 * @param <K>
 *        The second object type
 */
public class Pair<J, K>
{
    /** The first object */
    private J first;
    /** The second object */
    private K second;

    /**
     * Default Constructor
     * 
     * @param first
     *        The first object
     * @param second
     *        The second object
     */
    public Pair(J first, K second)
    {
        // Both values are stored as given; null is accepted for either and the fields are never
        // reassigned afterwards.
        this.first = first;
        this.second = second;
    }

    /**
     * @return the first
     */
    public J first()
    {
        // Returns the stored reference itself, so a mutable first object can be changed through
        // this pair.
        return first;
    }

    /**
     * @return the second
     */
    public K second()
    {
        return second;
    }
}

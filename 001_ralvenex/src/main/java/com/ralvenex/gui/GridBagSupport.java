package com.ralvenex.gui;

/**
 * Defines standard layout components for {@link java.awt.GridBagLayout}.
 * 
 */
public class GridBagSupport {
    /**
     * Has no effect here, because this class does not implement Serializable.
     */
    static private final long serialVersionUID = 1;

    /** Gap beside first component in a row or column. */
    static public final int TOP_MARGIN = 8;
    /** Gap beside first component in a row or column. */
    static public final int LEFT_MARGIN = 8;
    /** Gap beside first component in a row or column. */
    static public final int BOTTOM_MARGIN = 8;
    /** Gap beside first component in a row or column. */
    static public final int RIGHT_MARGIN = 8;

    /** Gap above the first row of a new family of components. */
    static public final int SPACE_ABOVE_FAMILY = 0;
    /** Gap above non-first row of similarly-related components. */
    static public final int SPACE_ABOVE_RELATED = 5;
    /** Gap above non-first row of unrelated components. */
    static public final int SPACE_ABOVE_UNRELATED = 10;

    /** Gap below a "label" and to the left of a component. */
    static public final int SPACE_LABEL_AND_COMP = 5;

    /** Gap between radio buttons */
    static public final int SPACE_BETWEEN_RADIO_BUTTONS = 1;

    /** Gap above a button that is not the top button. */
    static public final int SPACE_ABOVE_BUTTON = 10;
    /** Gap below a button that is not the bottom button. */
    static public final int SPACE_BELOW_BUTTON = 10;
    /** Gap to the left of a button that is not the first button. */
    static public final int SPACE_LEFT_OF_BUTTON = 10;
    /** Gap to the right of a button that is not the last button. */
    static public final int SPACE_RIGHT_OF_BUTTON = 10;
}

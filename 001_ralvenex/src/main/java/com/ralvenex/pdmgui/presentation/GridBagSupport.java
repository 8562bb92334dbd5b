package com.ralvenex.pdmgui.presentation;

/**
 * Pixel spacing constants shared by GridBag layouts so dialogs keep the same margins.
 */
public class GridBagSupport {
    

    private static final long serialVersionUID = 1L;

    // General
    public static final int TOP_MARGIN     =  8;
    public static final int LEFT_MARGIN    =  8;
    public static final int BOTTOM_MARGIN  =  8;
    public static final int RIGHT_MARGIN   =  8;
    public static final int SPACE_ABOVE_RELATED     =  5;   // Space above two components of the same kind, where a label is directly above a corresponding compoment
    public static final int SPACE_ABOVE_UNRELATED   = 10;   // Space above components where a label is not directly related to a compoment
    /**
     * Gap between a label and the component it describes.
     */
    public static final int SPACE_LABEL_AND_COMP     =  5;
    public static final int SPACE_BETWEEN_RADIO_BUTTONS     =  1;   // Space between radio buttons
    public static final int SPACE_ABOVE_BUTTON     = 10;   // Space above a standard button
    public static final int SPACE_BELOW_BUTTON     = 10;   // Space below a standard button
    public static final int SPACE_LEFT_OF_BUTTON   = 10;   // Space left of a standard button, when it is not a default button
    public static final int SPACE_RIGHT_OF_BUTTON  = 10;   // Space right of a standard button, when it is not a default button


}

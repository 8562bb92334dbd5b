package com.ralvenex.pdmgui.presentation.parameters;

import java.awt.Color;

/**
 * ParameterColorPriority is used to define different priorities for different colors. A higher
 * priority value means higher priority.
 *
 */
public enum ParameterColorPriority {
	/**
	 * Priorities are spaced apart with gaps, so new levels can be inserted in between; a higher
	 * number wins when colors are combined.
	 */
	NORMAL(0,Color.BLACK),
	NON_DEFAULT(1,new Color(0,160,160)),
	TEMPLATE(5,new Color(200,0,200)),
	MODIFIED(10,Color.BLUE),
	HIDDEN(15,new Color(166,84,84)),
	INVALID(20,Color.RED),
	READONLY(25,Color.GRAY);
	
	private int priority;
	private Color color;
	
	private ParameterColorPriority(int priority, Color color) {
		this.priority=priority;
		this.color=color;
	}
	
	public Color getColor() {
		return color;
	}

	public int getPriority() {
		return priority;
	}
	
	/**
	 * A color not listed in this enum gets priority 0, the same as NORMAL.
	 */
	public static int getPriority(Color color){
		for (ParameterColorPriority parameterColor:(ParameterColorPriority.values())) {
			if (parameterColor.color.equals(color)) {
				return (parameterColor.getPriority());
			}
		}
		return(0);
	}
		
	/**
	 * Returns null for a color that is not listed, so getHighest(Color, Color) can return null.
	 */
	private static ParameterColorPriority getParameterColorPriority(Color color) {
		for (ParameterColorPriority parameterColor:(ParameterColorPriority.values())) {
			if (color.equals(parameterColor.getColor())) {
				return parameterColor;
			}
		}
		return null;
	}
	
	public static ParameterColorPriority getHighest(ParameterColorPriority parameterColorPriority1, ParameterColorPriority parameterColorPriority2){
		
		int color1Value=parameterColorPriority1.getPriority();
		int color2Value=parameterColorPriority2.getPriority();
		
		//Returns the object with highest priority 
		if (color1Value>color2Value){
			return(parameterColorPriority1);
		}else if (color1Value==color2Value){
			//If both colors have the same priority, returns the first one
			return(parameterColorPriority1);
		}else {
			return(parameterColorPriority2);
		}		
	}

	public static ParameterColorPriority getHighest(Color parameterColor1, Color parameterColor2){
		int color1Value=getPriority(parameterColor1);
		int color2Value=getPriority(parameterColor2);
		
		//Returns the object with highest priority 
		if (color1Value>color2Value){
			return(ParameterColorPriority.getParameterColorPriority(parameterColor1));
		}else if (color1Value==color2Value){
			//If both colors have the same priority, returns the first one
			return(ParameterColorPriority.getParameterColorPriority(parameterColor1));
		}else {
			return(ParameterColorPriority.getParameterColorPriority(parameterColor2));
		}		
	}

	/**
	 * Compares priorities only, not identity; every level has a distinct priority, so in practice
	 * this matches same-constant equality.
	 */
	public static boolean equals (ParameterColorPriority parameterColorPriority1,ParameterColorPriority parameterColorPriority2){
		
		int color1Value=parameterColorPriority1.getPriority();
		int color2Value=parameterColorPriority2.getPriority();
		
		return (color1Value==color2Value);
	}
}

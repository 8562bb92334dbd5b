/*
 * Maps the server's software type tags to constants. toString returns each constant's tag.
 */
package com.ralvenex.pdmgui.model.software;

public enum SoftwareType {
	UNKNOWN(""),
	FIRMWARE("firmware"),
	BOOT("boot");
	
	/**
	 * Exact, case-sensitive match of the tag; an unmatched tag gives null, and "" gives UNKNOWN.
	 */
	public static SoftwareType getType(String tag) {
		for (SoftwareType type : SoftwareType.values()) {
			if (type.tagConstant.equals(tag)) {
				return type;
			}
		}
		return null;
	}
	
	private String tagConstant;
	SoftwareType(String tagName){
		this.tagConstant = tagName;
	}
	
	@Override
	public String toString() {
		switch(this){
		case UNKNOWN:
			return "";
		case FIRMWARE:
			return "firmware"; 
		case BOOT:
			return "boot";
		}
		return "";
	}
	
}

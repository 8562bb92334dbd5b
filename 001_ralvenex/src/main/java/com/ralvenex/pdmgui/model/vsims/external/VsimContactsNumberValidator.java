/*
 * Accepts a phone number only when the whole string is 1 to 50 characters, all drawn from a fixed
 * set of digits and dialling symbols.
 */
package com.ralvenex.pdmgui.model.vsims.external;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VsimContactsNumberValidator {

	private static final String MATCH_NUMBER = "[0-9-*#+()P]{1,50}$";

	public static boolean validateNumber(String phoneNr){
		Pattern numberPattern = Pattern.compile(VsimContactsNumberValidator.MATCH_NUMBER);
		Matcher numberMatcher = numberPattern.matcher(phoneNr);
		return numberMatcher.matches();
	}
}

/*
 * Validates a call number made of a prefix and a body against three length ranges and two data
 * types. One length range applies to the prefix and body joined together, while each part also has
 * its own CallNumberConstraints with a data type and a length range. The string constructor parses
 * the limits and type names and falls back to defaults when parsing fails. After construction the
 * object is only read, through the combined check, the per-part checks and the getters.
 */
package com.ralvenex.pdmgui.model.parameters.v2;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Represents the format for a call number parameter.
 *
 */
public class CallNumberFormat {

    private static Logger logger = Logger.getLogger(CallNumberFormat.class.getName());

    private LengthBoundedValue bounds;
    private CallNumberConstraints prefix;
    private CallNumberConstraints body;

    public CallNumberFormat() {
        // 0xFFFFFFFFL is 4294967295, the largest unsigned 32-bit value, so with a minimum of 0
        // almost any string length passes; the overall check and both parts share this one bounds
        // object.
        bounds = new LengthBoundedValue(0, 0xFFFFFFFFL);
        prefix = new CallNumberConstraints(CallNumberDataType.string, bounds);
        body = new CallNumberConstraints(CallNumberDataType.string, bounds);
    }

    public CallNumberFormat(String minLength, String maxLength,
                            String prefixDataType, String prefixMinLength, String prefixMaxLength,
                            String bodyDataType, String bodyMinLength, String bodyMaxLength) {
        // These defaults (minimum 0, maximum 0xFFFFFFFF) remain for any limit the try block below
        // does not reach.
        long qLength = 0;
        long qMaxLength = 0xFFFFFFFFL;
        long qPrefixMinLength = 0;
        long qPrefixMaxLength = 0xFFFFFFFFL;
        long qBodyMinLength = 0;
        long qBodyMaxLength = 0xFFFFFFFFL;

        // All six parses share one try, so the first bad value stops the rest. For example, if
        // prefixMaxLength is "abc", the overall limits and the prefix minimum keep their parsed
        // numbers, while the prefix maximum and both body limits keep the defaults; a null
        // argument also raises NumberFormatException from Long.parseLong.
        try {
            qLength = Long.parseLong(minLength);
            qMaxLength = Long.parseLong(maxLength);
            qPrefixMinLength = Long.parseLong(prefixMinLength);
            qPrefixMaxLength = Long.parseLong(prefixMaxLength);
            qBodyMinLength = Long.parseLong(bodyMinLength);
            qBodyMaxLength = Long.parseLong(bodyMaxLength);
        } catch (NumberFormatException e) {
            logger.log(Level.SEVERE, "Unable to parse call number min/max values", e);
        }

        LengthBoundedValue prefixBounds = new LengthBoundedValue(qPrefixMinLength, qPrefixMaxLength);
        LengthBoundedValue bodyBounds = new LengthBoundedValue(qBodyMinLength, qBodyMaxLength);

        CallNumberDataType qPrefixDataType = CallNumberDataType.string;
        CallNumberDataType qBodyDataType = CallNumberDataType.string;

        // valueOf needs the exact constant name, such as "hexArray"; because both calls share one
        // try, a bad prefix type also leaves the body type at string, and a null name raises
        // NullPointerException, which is caught separately.
        try {
            qPrefixDataType = CallNumberDataType.valueOf(prefixDataType);
            qBodyDataType = CallNumberDataType.valueOf(bodyDataType);
        } catch (IllegalArgumentException iae) {
            logger.log(Level.SEVERE, "Unable to parse call number data type.", iae);
        } catch (NullPointerException npe) {
            logger.log(Level.SEVERE, "Unable to parse call number data type.", npe);
        }

        // The fields are assigned after both try blocks, so they are set even when parsing failed
        // and only defaults were used.
        bounds = new LengthBoundedValue(qLength, qMaxLength);
        prefix = new CallNumberConstraints(qPrefixDataType, prefixBounds);
        body = new CallNumberConstraints(qBodyDataType, bodyBounds);

    }

    /**
     * Checks whether <prefix> and <body> are valid according to the constraints.
     *
     * @param prefix
     * @param body
     * @return
     */
    public boolean isValid(String prefix, String body) {
        // All three checks must pass, and the overall check uses the joined length: with an
        // overall maximum of 4, prefix "12" and body "345" give length 5 and fail, even if each
        // part is within its own range.
        return bounds.isValid(prefix+body) && this.prefix.isValid(prefix) && this.body.isValid(body);
    }

    /**
     * Checks whether <prefix> is valid according to the constraints.
     *
     * @param prefix
     * @return
     */
    public boolean isValidPrefix(String prefix) {
        // Checks only the prefix's own type and length; the overall length limit is not applied
        // here.
        return this.prefix.isValid(prefix);
    }

    /**
     * Checks whether <body> is valid according to the constraints.
     *
     * @param body
     * @return
     */
    public boolean isValidBody(String body) {
        return this.body.isValid(body);
    }

    public CallNumberDataType getPrefixDataType() {
        return prefix.getDataType();
    }

    public CallNumberDataType getBodyDataType() {
        return body.getDataType();
    }

    public long getMinLength() {
        return bounds.getMin();
    }

    public long getMaxLength() {
        return bounds.getMax();
    }

    public long getPrefixMinLength() {
        return prefix.getMinLength();
    }

    public long getPrefixMaxLength() {
        return prefix.getMaxLength();
    }

    public long getBodyMinLength() {
        return body.getMinLength();
    }

    public long getBodyMaxLength() {
        return body.getMaxLength();
    }

}

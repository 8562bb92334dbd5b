/*
 * Holds an enumeration as two parallel lists, stored keys and display labels, built from a
 * definition string such as "Disabled = 00, Enabled = 01". The constructor splits the text into
 * words, commas and equals signs, then pairs them. Lookups work in either direction by position,
 * and a key with no exact match is retried as a hex number. An IOException while reading is logged
 * and keeps whatever was collected.
 */
package com.ralvenex.pdmgui.model.parameters.v1;

import com.ralvenex.pdmgui.model.Pair;
import com.ralvenex.pdmgui.model.parameters.ParameterEnumeration;

import java.io.CharArrayReader;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ParameterEnumerationV1 implements ParameterEnumeration, Serializable
{
    private static final long serialVersionUID = 139658533261335660L;
    private static Logger logger = Logger.getLogger(ParameterEnumerationV1.class.getName());

    /**
     * keys.get(i) and values.get(i) describe the same entry; every parse step adds to both lists
     * together.
     */
    private ArrayList<String> keys;
    private ArrayList<String> values;

    public ParameterEnumerationV1(String enumDef)
    {
        keys = new ArrayList<String>();
        values = new ArrayList<String>();

        try
        {
            parseString(enumDef);
        }
        catch (IOException e)
        {
            logger.log(Level.SEVERE, "Could not parse enum definition string", e);
        }
    }

    private void parseString(String enumDef) throws IOException
    {
        ArrayList<String> tokens = new ArrayList<String>();
        CharArrayReader reader = new CharArrayReader(enumDef.toCharArray());

        StringBuilder sb = new StringBuilder();
        while (reader.ready())
        {
            char c = (char) reader.read();
            // Text between double quotes becomes one trimmed token even if it holds commas or
            // equals signs; an unclosed quote logs a warning and keeps what was read.
            if (c == '"')
            {
                c = (char) reader.read();
                while (c != '"')
                {
                    sb.append(c);
                    if (reader.ready())
                    {
                        c = (char) reader.read();
                    }
                    else
                    {
                        logger.log(Level.WARNING, "Strange enum definition: " + enumDef);
                        break;
                    }
                }
                tokens.add(sb.toString().trim());
                sb = new StringBuilder();
            }
            else if (c == ',')
            {
                String val = sb.toString().trim();
                if (val.length() > 0)
                {
                    tokens.add(val);
                }
                // Separators are kept as tokens and empty text before them is dropped, so "A,,B"
                // gives A , , B, and the pairing loop below skips the extra comma.
                tokens.add(",");
                sb = new StringBuilder();
            }
            else if (c == '=')
            {
                String val = sb.toString().trim();
                if (val.length() > 0)
                {
                    tokens.add(val);
                }
                tokens.add("=");
                sb = new StringBuilder();
            }
            else
            {
                sb.append(c);
            }
        }

        String val = sb.toString().trim();
        if (val.length() > 0)
        {
            tokens.add(val);
        }

        // Pairs the tokens: for "Disabled = 00, Enabled = 01" they are Disabled = 00 , Enabled =
        // 01, so Disabled gets key 00 and Enabled gets key 01. A bare word, such as A in "A, B",
        // serves as both key and label.
        int index = 0;
        while (index < tokens.size())
        {
            String value = tokens.get(index);

            if (index == tokens.size() - 1)
            {
                keys.add(value);
                values.add(value);
                index++;
            }
            else if (tokens.get(index + 1) == ",")
            {
                keys.add(value);
                values.add(value);
                index += 2;
            }
            else if (tokens.get(index + 1) == "=")
            {
                // The word before "=" is the label and the word after it is the key; the skip of
                // four tokens passes the label, the equals sign, the key and the following comma.
                String key = tokens.get(index + 2);
                keys.add(key);
                values.add(value);
                index += 4;
            }
            else
            {
                index++;
            }
        }
    }

    /**
     * Looks up by label; the first matching entry wins, and an unknown label gives an empty
     * string.
     */
    public String getKey(String displayValue)
    {
        int index = values.indexOf(displayValue);
        if (index < 0)
        {
            return "";
        }
        else
        {
            return keys.get(index);
        }
    }

    public String getDisplayValue(String key)
    {
        int index = keys.indexOf(key);
        if (index < 0)
        {
            return getDisplayValueFromInt(key);
        }
        else
        {
            return values.get(index);
        }
    }

    /**
     * Fallback when the key has no exact text match: both sides are compared as hex numbers, so
     * "1" finds the entry keyed "01". If the key, or any key checked before a match, is not valid
     * hex, the result is an empty string.
     */
    private String getDisplayValueFromInt(String key)
    {
        try
        {
            for (int i = 0; i < keys.size(); i++)
            {
                if (Integer.parseInt(keys.get(i), 16) == Integer.parseInt(key, 16))
                {
                    return values.get(i);
                }
            }
            return "";
        }
        catch (NumberFormatException e)
        {
            return "";
        }
    }

    public List<Pair<String, String>> getValues()
    {
        List<Pair<String, String>> pairs = new ArrayList<Pair<String, String>>();
        for (int i = 0; i < keys.size(); i++)
        {
            pairs.add(new Pair<String, String>(keys.get(i), values.get(i)));
        }
        return pairs;
    }
}

package com.ralvenex.util.translation;

import com.ralvenex.pdmgui.model.translation.TranslationData;
import com.ralvenex.util.Tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.TreeSet;

/**
 * Developer utility: writes a new TranslationId.java into the working directory. It holds the
 * constants of the current enum plus every text id of the cached server translation that the
 * enum lacks, sorted by name.
 */
public class CreateTranslationEnum {

    private static final String TRANSLATION_CACHE = "translation_cache.xml";

    private static final String ENUM_FILE = "TranslationId.java";

    public static void createEnumFile() throws IOException {
        // The TreeSet sorts the ids and removes duplicates, so an id in both the enum and the
        // cache is written once.
        TreeSet<String> ids = new TreeSet<String>();
        for (TranslationId id : TranslationId.values()) {
            ids.add(id.name());
        }
        // If the cache file is missing, this throws before anything is written.
        InputStream in = new FileInputStream(Tools.getClientDataDirectory() + File.separator + TRANSLATION_CACHE);
        try {
            TranslationData data = TranslationParser.parse(in);
            if (data == null) {
                throw new IOException("The cached translation could not be parsed");
            }
            // Ids the enum already knows were parsed into the data; unknown ids were only recorded.
            ids.addAll(TranslationParser.getMissingTranslations().keySet());
        } finally {
            in.close();
        }
        // This is a relative path, so the file is written to the working directory, replacing any
        // existing file.
        File file = new File(ENUM_FILE);
        PrintWriter out = new PrintWriter(file, "UTF-8");
        try {
            out.println("package com.ralvenex.util.translation;");
            out.println();
            out.println("public enum TranslationId");
            out.println("{");
            int n = 0;
            for (String id : ids) {
                // Every constant but the last ends in a comma. With ids a, b and c, n reaches 3 at
                // c, which gets ";".
                out.println("    " + id + (++n < ids.size() ? "," : ";"));
            }
            out.println("}");
        } finally {
            out.close();
        }
        // PrintWriter swallows write errors, so they are checked once after close.
        if (out.checkError()) {
            throw new IOException("Failed to write " + file.getAbsolutePath());
        }
    }
}

/*
 * Checks TranslationManager on a logged-in Model, covering import of translation files, listing
 * and deleting languages, caching a fetched translation, and merging the cache into Translator.
 * Before each test, setup writes two small XML files, Deutsch and Svenska, into a temporary
 * directory and imports both in one transaction. Translator is used through static calls, so the
 * text it merges and its translation mode belong to the whole process. Teardown clears the
 * translation cache before closing the server.
 */
package com.ralvenex.pdmgui.model.translation;

import static com.ralvenex.pdmgui.StandIn.await;
import static org.junit.jupiter.api.Assertions.*;

import com.ralvenex.pdmgui.StandIn;
import com.ralvenex.pdmgui.model.Transaction;
import com.ralvenex.util.translation.CreateTranslationEnum;
import com.ralvenex.util.translation.TranslationId;
import com.ralvenex.util.translation.Translator;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Server translations through the model's TranslationManager: import, list, delete, cache and merge. */
class TranslationsTest {

    @TempDir
    Path dir;

    private StandIn standIn;
    private TranslationManager translations;

    @BeforeEach
    void start() throws Exception {
        standIn = new StandIn();
        translations = standIn.loggedInModel().getTranslationManager();
        // Both files go into one transaction, and the tests need both languages listed.
        Transaction<Object> imported = translations.importTranslations(new File[] {translation("Deutsch", "MAIN_PNL_FILE", "Datei"),
                translation("Svenska", "UNKNOWN_TEXT", "Okänd")});
        await(() -> imported.getStatus() == Transaction.Status.DONE);
    }

    @AfterEach
    void stop() throws Exception {
        // The cache is cleared before the server closes, so the next test does not start with this
        // test's cached translation.
        translations.clearTranslationCache();
        standIn.close();
    }

    /**
     * Writes a file named after the language with one language element holding one text for the
     * pdmgui app, and returns the file.
     */
    private File translation(String language, String id, String text) throws Exception {
        return Files.writeString(dir.resolve(language + ".xml"), "<translations><language id=\"" + language + "\"><app id=\"pdmgui\"><text id=\""
                + id + "\"><translation>" + text + "</translation></text></app></language></translations>").toFile();
    }

    private String[] languages() {
        Transaction<String[]> list = translations.getAvailableLanguages();
        await(() -> list.getStatus() == Transaction.Status.DONE);
        return list.getData();
    }

    @Test
    void importedTranslationsAreListedAndOneIsDeleted() {
        // The list must come back in exactly this order, Deutsch then Svenska.
        assertEquals(Arrays.asList("Deutsch", "Svenska"), Arrays.asList(languages()));
        Transaction<Object> deleted = translations.deleteTranslation("Svenska");
        await(() -> deleted.getStatus() == Transaction.Status.DONE);
        assertEquals(Arrays.asList("Deutsch"), Arrays.asList(languages()));
    }

    @Test
    void aTranslationFetchedAtStartIsCachedAndMergedUnlessTranslateModeIsOn() throws Exception {
        // An unknown language gives null rather than an error.
        assertNull(translations.getTranslation("Klingon", true));
        assertEquals("Deutsch", translations.getTranslation("Deutsch", true).getLanguage());
        // The Deutsch file only holds MAIN_PNL_FILE. After merging, that id reads Datei, while
        // MAIN_PNL_EXIT, which the file lacks, reads as its own id.
        Translator.mergeTranslation(translations.getTranslationFromCache());
        assertEquals("Datei", Translator.translate(TranslationId.MAIN_PNL_FILE));
        assertEquals("MAIN_PNL_EXIT", Translator.translate(TranslationId.MAIN_PNL_EXIT));
        // With translation mode on, the id is shown even for a text that has been merged.
        Translator.enableTranslationMode(true);
        assertEquals("MAIN_PNL_FILE", Translator.translate(TranslationId.MAIN_PNL_FILE));
    }

    @Test
    void theEnumIsRecreatedWithTheIdsOfTheCachedTranslation() throws Exception {
        translations.exportTranslationToCache("Svenska");
        // Exporting to the cache is asynchronous, so the cache is polled before the enum is
        // written.
        await(() -> translations.getTranslationFromCache() != null);
        // createEnumFile writes TranslationId.java into the working directory, which is why it is
        // read from there and deleted in finally.
        File written = new File("TranslationId.java");
        try {
            CreateTranslationEnum.createEnumFile();
            String text = Files.readString(written.toPath());
            // Each id is expected as an indented constant with a trailing comma. UNKNOWN_TEXT
            // comes only from the Svenska file, so finding it shows that the cached translation
            // was used.
            assertTrue(text.contains("    MAIN_PNL_FILE,\n") && text.contains("    UNKNOWN_TEXT,\n"), text);
        } finally {
            written.delete();
        }
    }
}

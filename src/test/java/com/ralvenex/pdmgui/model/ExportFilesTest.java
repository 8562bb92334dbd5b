package com.ralvenex.pdmgui.model;

import static com.ralvenex.pdmgui.StandIn.await;
import static org.junit.jupiter.api.Assertions.*;

import com.ralvenex.pdmgui.StandIn;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Export files (dmExport 2.2) dropped on the main window: numbers and templates read by one PdmExportFileImporter. */
class ExportFilesTest {

    @TempDir
    Path dir;

    @Test
    void droppedFilesImportTheTemplatesAndEndWithTheNumbersRefusedBeyondTheLicence() throws Exception {
        try (StandIn standIn = new StandIn()) {
            Model model = standIn.loggedInModel();
            // 1001 has no parameters; 2001 carries one parameter value.
            File numbers = Files.writeString(dir.resolve("n.xcp"), "<dmExport protocolVersion=\"2.2\">"
                    + "<device id=\"1001\" deviceType=\"DT100\" definitionFileVersion=\"1.0\"/>"
                    + "<device id=\"2001\" deviceType=\"DT100\" definitionFileVersion=\"1.0\"><parameter key=\"user.name\"><value>New</value></parameter></device>"
                    + "</dmExport>").toFile();
            File templates = Files.writeString(dir.resolve("t.tpl"), "<dmExport protocolVersion=\"2.2\">"
                    + "<template id=\"Standard\" deviceType=\"DT100\" definitionFileVersion=\"1.0\"/><template id=\"Lobby\" deviceType=\"DT100\" definitionFileVersion=\"1.0\"/>"
                    + "</dmExport>").toFile();
            // Both files go through one importer in a single transaction.
            Transaction<Object> imported = new PdmExportFileImporter(model.getVsimManager(), model.getDefinitionManager(), model.getTemplateManager())
                    .importFiles(new File[] {numbers, templates});
            // The import runs in the background, so the test waits until it leaves WORKING.
            await(() -> imported.getStatus() != Transaction.Status.WORKING);
            assertEquals(Transaction.Status.ERROR, imported.getStatus());
            // Each refused number follows its message id and ends with a newline.
            assertTrue(imported.getErrorMessage().contains("FILE_IMPORT_NO_EXITS1001\n"), imported.getErrorMessage());
            assertTrue(imported.getErrorMessage().contains("FILE_IMPORT_CREATE_NO_ERROR2001\n"), imported.getErrorMessage());
            // Templates are imported even though the transaction ends in ERROR. "Standard" is
            // expected under "Standard (2)", while "Lobby" keeps its name.
            await(() -> model.getTemplateManager().getTemplate("Standard (2)") != null && model.getTemplateManager().getTemplate("Lobby") != null);
        }
    }
}

/*
 * Exercises TemplateManager as Model wires it after a StandIn login, covering create, copy,
 * rename, run, upgrade, export, delete and import of templates. Setup waits for the Standard
 * template, which the tests build on. Calls return Transactions: end polls until one leaves
 * WORKING, and the test then checks DONE or ERROR, while changes to the list are polled
 * separately. Run and upgrade go through the VsimManager and DefinitionManager of the same Model,
 * so these tests also show the managers seeing each other's changes.
 */
package com.ralvenex.pdmgui.model.templates;

import static com.ralvenex.pdmgui.StandIn.await;
import static org.junit.jupiter.api.Assertions.*;

import com.ralvenex.pdmgui.StandIn;
import com.ralvenex.pdmgui.model.Model;
import com.ralvenex.pdmgui.model.PdmExportFileImporter;
import com.ralvenex.pdmgui.model.Transaction;
import com.ralvenex.pdmgui.model.Transaction.Status;
import com.ralvenex.pdmgui.model.definitions.DefinitionManager;
import com.ralvenex.pdmgui.model.vsims.Vsim;
import com.ralvenex.pdmgui.model.vsims.VsimManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The jobs of the Templates tab through the program's TemplateManager, as Model joins it, against the stand-in server. */
class TemplateManagerTest {

    private StandIn standIn;
    private Model model;
    private TemplateManager templates;
    @TempDir
    Path dir;

    @BeforeEach
    void login() throws Exception {
        standIn = new StandIn();
        model = standIn.loggedInModel();
        templates = model.getTemplateManager();
        await(() -> templates.getTemplate("Standard") != null);
    }

    @AfterEach
    void stop() throws Exception {
        standIn.close();
    }

    /**
     * Waits for any end state, DONE or ERROR, and returns the same transaction so the caller can
     * check its status, data or message.
     */
    private static <T> Transaction<T> end(Transaction<T> t) {
        await(() -> t.getStatus() != Status.WORKING);
        return t;
    }

    /**
     * A template is created by saving its parameters. The helper requires DONE, then waits for the
     * name to be listed, and returns the Template object the manager holds.
     */
    private Template created(String name, String type, String version, Map<String, String> parameters) {
        assertEquals(Status.DONE, end(templates.saveParameters(new Template(name, type, version), parameters)).getStatus());
        await(() -> templates.getTemplate(name) != null);
        return templates.getTemplate(name);
    }

    private Map<String, String> parameters(String name) {
        return end(templates.getParameters(templates.getTemplate(name))).getData();
    }

    @Test
    void templatesAreListedAndCreatedButNotForADeviceTypeWithoutDefinition() {
        // The expected text relies on Template.toString giving the name. The list comes back in
        // name order, so Desk comes before Standard.
        assertEquals("[Standard]", Arrays.toString(templates.getItems()));
        created("Desk", "DT200", "3.0", Map.of());
        assertEquals("[Desk, Standard]", Arrays.toString(templates.getItems()));
        // DT999 has no definition, so the save is refused with the error key checked below.
        Transaction<?> refused = end(templates.saveParameters(new Template("Odd", "DT999", "1.0"), Map.of()));
        assertEquals(Status.ERROR, refused.getStatus());
        assertEquals("TMPL_MGR_DEF_FILE_MIS_ERROR", refused.getErrorMessage());
    }

    @Test
    void aCopyAndARenamedTemplateKeepTheParameters() {
        end(templates.copyTemplate(templates.getTemplate("Standard"), "Copy"));
        await(() -> templates.getTemplate("Copy") != null);
        end(templates.renameTemplate(templates.getTemplate("Copy"), "Lobby"));
        // Both conditions are polled together, so the test cannot pass while the list still holds
        // both Copy and Lobby.
        await(() -> templates.getTemplate("Copy") == null && templates.getTemplate("Lobby") != null);
        // The renamed copy and the source both hold ringvolume 7, so copying duplicated the
        // parameters rather than moving them.
        assertEquals(Map.of("audio.ringvolume", "7"), parameters("Lobby"));
        assertEquals(Map.of("audio.ringvolume", "7"), parameters("Standard"));
    }

    @Test
    void aTemplateIsAppliedToTheNumbersOfItsTypeOnly() {
        VsimManager vsims = model.getVsimManager();
        await(() -> vsims.getItems().length == 3);
        // The DT200 template fits none of the three DT100-listed numbers, while Standard fits all
        // three.
        assertEquals(0, vsims.getVsimsCompatibleWithTemplate(created("Desk", "DT200", "3.0", Map.of())).length);
        Vsim[] targets = vsims.getVsimsCompatibleWithTemplate(templates.getTemplate("Standard"));
        assertEquals(3, targets.length);
        Vsim vsim = vsims.getVsim(3);
        // Runs Standard on numbers 3 and 2, then reads number 3 back to see the value the template
        // wrote.
        assertEquals(Status.DONE, end(templates.runTemplate(templates.getTemplate("Standard"), new Vsim[] {vsim, vsims.getVsim(2)})).getStatus());
        assertEquals("7", end(vsims.getParameters(vsim)).getData().get("audio.ringvolume"));
    }

    @Test
    void aTemplateIsUpgradedToANewerDefinitionWithItsParameters() {
        DefinitionManager definitions = model.getDefinitionManager();
        // Before the import, DT100 1.0 has no upgrade target.
        assertEquals(0, definitions.getPossibleUpgradeTargets("DT100", "1.0").length);
        // This is a DT100 definition at parameter version 1.1 with an empty parameter list, which
        // is enough to become an upgrade target of 1.0.
        String newer = "<parameter_def deviceType=\"DT100\" parameterVersion=\"1.1\" protocolVersion=\"2.0.9\"><parameters/></parameter_def>";
        assertEquals(Status.DONE, end(definitions.importDefinition(newer.getBytes(StandardCharsets.UTF_8), "DT100_1.1.def")).getStatus());
        await(() -> definitions.getPossibleUpgradeTargets("DT100", "1.0").length == 1);
        assertEquals(Status.DONE, end(templates.upgradeTemplate(templates.getTemplate("Standard"), "1.1")).getStatus());
        // The version change is polled because it shows in the list separately from the
        // transaction ending.
        await(() -> templates.getTemplate("Standard") != null && templates.getTemplate("Standard").getParameterVersion().equals("1.1"));
        // The template keeps its parameter after the upgrade, even though the new definition
        // declares none.
        assertEquals(Map.of("audio.ringvolume", "7"), parameters("Standard"));
    }

    @Test
    void exportedTemplatesAreDeletedAndImportedBackButAFileThatIsNoExportIsRefused() throws Exception {
        // The value holds angle brackets, so reading it back unchanged after the import shows they
        // survive the export file.
        Template office = created("Office", "DT100", "1.0", Map.of("user.name", "Lobby <1>"));
        File file = dir.resolve("Templates.tpl").toFile();
        List<Template> both = List.of(office, templates.getTemplate("Standard"));
        assertEquals(Status.DONE, end(templates.exportTemplates(new ArrayList<>(both), file)).getStatus());
        for (Template template : both) {
            assertEquals(Status.DONE, end(templates.removeTemplate(template)).getStatus());
        }
        // Removing both templates empties the list before the import runs.
        await(() -> templates.getItems().length == 0);

        // The import goes through PdmExportFileImporter built on the template manager, not through
        // TemplateManager itself.
        assertEquals(Status.DONE, end(new PdmExportFileImporter(templates).importFiles(new File[] {file})).getStatus());
        await(() -> templates.getItems().length == 2);
        assertEquals(Map.of("user.name", "Lobby <1>"), parameters("Office"));
        File wrong = Files.writeString(dir.resolve("wrong.tpl"), "no export").toFile();
        // A file without export content ends in ERROR rather than importing nothing.
        assertEquals(Status.ERROR, end(new PdmExportFileImporter(templates).importFiles(new File[] {wrong})).getStatus());
    }
}

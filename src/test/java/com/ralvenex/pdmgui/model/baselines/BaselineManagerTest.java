package com.ralvenex.pdmgui.model.baselines;

import static com.ralvenex.pdmgui.StandIn.await;
import static org.junit.jupiter.api.Assertions.*;

import com.ralvenex.pdmgui.StandIn;
import com.ralvenex.pdmgui.model.Model;
import com.ralvenex.pdmgui.model.Transaction;
import com.ralvenex.pdmgui.model.loginhandling.LicenseOption;
import com.ralvenex.pdmgui.model.settings.ServerSetting;
import com.ralvenex.pdmgui.model.settings.SettingsManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Baselines need the baselineenabled licence option, which the stand-in never grants. */
class BaselineManagerTest {

    private StandIn standIn;
    private Model model;
    private BaselineManager baselines;

    @BeforeEach
    void login() throws Exception {
        standIn = new StandIn();
        model = standIn.loggedInModel();
        baselines = model.getBaselineManager();
    }

    @AfterEach
    void stop() throws Exception {
        standIn.close();
    }

    @Test
    void definingCertifyingAndCancellingAreRefusedWithoutTheLicenceOption() {
        assertFalse(model.getLoginManager().hasOption(LicenseOption.BASELINE_ENABLED)); // also hides File > Baseline
        Baseline[] two = {new Baseline("DT100", "fw-2.0.bin", "en.lng", "Standard", null), new Baseline("DT200", null, null, null, "boot-1.bin")};
        assertEquals(Transaction.Status.ERROR, baselines.setBaselines(two).getStatus());
        assertEquals(Transaction.Status.ERROR, baselines.saveCertificate("DT100", "-----BEGIN CERTIFICATE-----").getStatus());
        assertEquals(Transaction.Status.ERROR, baselines.cancelBaseline().getStatus());
    }

    @Test
    void switchingBaselineConfigurationOnLeavesBaselinesInactive() {
        SettingsManager settings = model.getSettingManager();
        await(() -> settings.getSetting(SettingsManager.SETTING_USE_BASELINE) != null);
        ServerSetting use = settings.getSetting(SettingsManager.SETTING_USE_BASELINE);
        use.setValue("true");
        settings.saveSetting(use);
        await(() -> settings.isEnabled(SettingsManager.SETTING_USE_BASELINE));
        assertFalse(baselines.isBaselineActive());
        assertEquals("", baselines.getActiveBaseline("DT100").getSoftwareFile());
    }
}

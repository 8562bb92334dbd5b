package com.ralvenex.pdmgui;

import static org.junit.jupiter.api.Assertions.fail;

import com.ralvenex.pdmgui.model.Model;
import com.ralvenex.pdmgui.model.users.UserType;
import com.ralvenex.pdmgui.settings.Config;
import com.ralvenex.pdmgui.settings.SystemSetting;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.SwingUtilities;

import stub.pdmserver.PdmServerStub;

/**
 * The stand-in PDM server started in-process on a free loopback port from the seed file, with the
 * client's settings pointed at it. Each test class runs in its own JVM (see the pom).
 */
public final class StandIn implements AutoCloseable {

    public static final String PASSWORD = "secret";

    public final PdmServerStub server;

    public StandIn() throws Exception {
        // Port 0 lets the stub pick a free port, which is read back through getPort.
        server = new PdmServerStub(0, PASSWORD, new File("stubs/pdm-server/seed.xml"));
        server.start();
        // Points the client's settings at the stub, so a program started afterwards connects to
        // it.
        Config.setValue(SystemSetting.SERVER_ADDRESS, "localhost");
        Config.setValue(SystemSetting.SERVER_PORT, Integer.toString(server.getPort()));
    }

    /** The program's model, connected and logged in as admin, with the seed's lists loaded. */
    public Model loggedInModel() {
        Model model = new Model("localhost");
        model.getLoginManager().setUserCredentials(UserType.ADMIN, PASSWORD);
        // Each of the four lists needs at least one entry in the seed, or this fails after 15 s.
        await(() -> model.getLoginManager().isLoggedIn() && model.getDeviceManager().getItems().length > 0
                && model.getVsimManager().getItems().length > 0 && model.getTemplateManager().getItems().length > 0
                && model.getDefinitionManager().getItems().length > 0);
        return model;
    }

    /** Debug mode: a pdmdebug.dev file in a user.home of the test's own; called before Config loads. */
    public static void debugMode(String home) {
        // Each test class gets its own home under the temp directory. An existing directory or
        // file is reused without error.
        File dir = new File(System.getProperty("java.io.tmpdir"), home);
        dir.mkdirs();
        try {
            new File(dir, "pdmdebug.dev").createNewFile();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        // Must run before Config loads, hence the calls from static initializers.
        System.setProperty("user.home", dir.getPath());
    }

    /** Waits up to 15 s for the condition, checked on the event thread after the queued events ran. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        // An array, so the lambda on the event thread can hand back its result.
        boolean[] met = new boolean[1];
        while (System.currentTimeMillis() < end) {
            try {
                // Reading Swing state on the event thread after earlier queued events. This must
                // not be called from the event thread, where invokeAndWait throws an Error.
                SwingUtilities.invokeAndWait(() -> met[0] = condition.getAsBoolean());
                if (met[0]) {
                    return;
                }
                Thread.sleep(50);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        fail("condition not met in time");
    }

    /** The first component of the type, in the open windows, that matches; null if none does. */
    public static <T> T find(Class<T> type, Predicate<T> matches) {
        // Window.getWindows also lists hidden windows, so predicates check isShowing where a
        // closed window must not match.
        for (Window window : Window.getWindows()) {
            T found = find(window, type, matches);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public static <T> T find(Component root, Class<T> type, Predicate<T> matches) {
        // Depth first, root before children; the first match wins.
        if (type.isInstance(root) && matches.test(type.cast(root))) {
            return type.cast(root);
        }
        if (root instanceof Container) {
            for (Component child : ((Container) root).getComponents()) {
                T found = find(child, type, matches);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Override
    public void close() throws Exception {
        server.stop();
    }
}

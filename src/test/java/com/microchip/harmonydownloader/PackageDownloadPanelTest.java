/*
 * Tests the download page against three host packages. core is required, csp depends on core, bsp
 * depends on csp, and core and csp carry the same license file. The tests unmark rows in the
 * panel's table model, press Download, and answer the dependency and license dialogs. They then
 * check which folders were cloned and how the Next button and the check marks end up.
 */
package com.microchip.harmonydownloader;

import static com.microchip.harmonydownloader.Fixture.*;
import static org.junit.Assert.*;

import com.microchip.harmonydownloader.wizard.WizardDialog;

import java.io.File;
import java.util.Arrays;

import javax.swing.JTabbedPane;
import javax.swing.JTextArea;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class PackageDownloadPanelTest {

    private Fixture host;
    private WizardDialog wizard;
    private PackageDownloadPanel panel;

    @Before
    public void setUp() throws Exception {
        host = new Fixture();
        host.createPackage("core", "v1.0.0");
        host.createPackage("csp", "v1.0.0");
        host.createPackage("bsp", "v1.0.0");
        String license = "<Licenses><License name=\"Harmony\" path=\"license.txt\"/></Licenses>";
        wizard = host.wizard(host.createCatalog(
                "<Repo name=\"core\" required=\"true\">" + license + "</Repo>"
                + "<Repo name=\"csp\">" + license + "<Dependencies><Dependency>core</Dependency></Dependencies></Repo>"
                + "<Repo name=\"bsp\"><Dependencies><Dependency>csp</Dependency></Dependencies></Repo>"), "HTTPS");
        // One Next leaves the catalog page once the catalog has been read.
        next(wizard, 1);
        panel = find(wizard, PackageDownloadPanel.class);
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Finds a package's row by its name in column 0, because the tests do not rely on catalog
     * order.
     */
    private int row(String name) {
        int row = 0;
        while (!name.equals(panel.tableModel.getValueAt(row, 0))) {
            row++;
        }
        return row;
    }

    @Test
    public void acceptingTheLicenseClonesTheMarkedPackagesOnly() throws Exception {
        // Column 3 holds the download mark. Next stays disabled until a download has run.
        edt(() -> { panel.tableModel.setValueAt(false, row("bsp"), 3); return null; });
        assertFalse(edt(() -> button(wizard, "Next").isEnabled()));

        click(wizard, "Download");
        JTabbedPane licenses = find(dialog("Software License Agreements"), JTabbedPane.class);
        // core and csp name the same license path, yet only one tab appears. bsp has no license
        // and is unmarked.
        assertEquals(1, licenses.getTabCount());
        assertEquals("Harmony license text", find(licenses, JTextArea.class).getText());
        answer("Software License Agreements", "Accept");

        waitFor(() -> button(wizard, "Next").isEnabled());
        String[] cloned = host.framework.list();
        Arrays.sort(cloned);
        // bsp was unmarked, so only the two marked packages are cloned.
        assertArrayEquals(new String[] {"core", "csp"}, cloned);
        assertTrue(new File(host.framework, "core/version.txt").exists());
    }

    @Test
    public void decliningTheLicenseClonesNothing() throws Exception {
        click(wizard, "Download");
        answer("Software License Agreements", "Decline");
        // Declining brings a second notice that must be dismissed too.
        answer("Software License Acceptance Required", "Ok");

        assertEquals(0, host.framework.list().length);
        assertFalse(edt(() -> button(wizard, "Next").isEnabled()));
    }

    @Test
    public void anUnmarkedDependencyIsOfferedAndMarked() throws Exception {
        // Unmarking csp leaves the marked bsp with an unmet dependency on it. Answering Yes marks
        // csp again.
        edt(() -> { panel.tableModel.setValueAt(false, row("csp"), 3); return null; });

        click(wizard, "Download");
        answer("Unsatisfied Package Dependencies", "Yes");
        answer("Software License Agreements", "Decline");
        answer("Software License Acceptance Required", "Ok");

        assertEquals(true, edt(() -> panel.tableModel.getValueAt(row("csp"), 3)));
    }

    @Test
    public void selectNoneAndAllLeaveRequiredPackagesMarked() throws Exception {
        click(wizard, "Select None");
        waitFor(() -> panel.tableModel.getValueAt(row("csp"), 3).equals(false));
        // The rows are bsp, core, csp in that order. Only the required core keeps its mark after
        // Select None.
        assertEquals(Arrays.asList(false, true, false), edt(() -> Arrays.asList(panel.tableModel.getValueAt(0, 3),
                panel.tableModel.getValueAt(1, 3), panel.tableModel.getValueAt(2, 3))));

        click(wizard, "Select All");
        waitFor(() -> panel.tableModel.getValueAt(row("csp"), 3).equals(true));
        assertEquals(true, edt(() -> panel.tableModel.getValueAt(row("bsp"), 3)));
    }
}

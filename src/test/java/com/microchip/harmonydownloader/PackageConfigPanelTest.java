/*
 * Tests the package configuration page of the wizard. setUp clones core and csp into the framework
 * folder, then leaves core a tag behind the host and dirties csp, so the table shows both states.
 * The tests read the table rows, check which action buttons each selection enables, and run
 * update, clean and change-version through their dialogs. Afterwards they check the files and the
 * git state.
 */
package com.microchip.harmonydownloader;

import static com.microchip.harmonydownloader.Fixture.*;
import static org.junit.Assert.*;

import com.microchip.harmonydownloader.wizard.WizardDialog;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JComboBox;
import javax.swing.JTable;

import org.eclipse.jgit.api.Git;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class PackageConfigPanelTest {

    private Fixture host;
    private WizardDialog wizard;
    private JTable table;

    @Before
    public void setUp() throws Exception {
        host = new Fixture();
        // The clone below ends on master at v3.10.0, so row 0 shows v3.10.0 as the local version.
        Git core = host.createPackage("core", "v3.9.0", "v3.10.0");
        host.createPackage("csp", "v1.0.0");
        clone("core");
        clone("csp");
        // notes is neither a catalog package nor a repository, and the row count of 2 confirms it
        // is not listed.
        new File(host.framework, "notes").mkdirs();

        // core is one tag behind the host; csp has a changed tracked file and an untracked folder
        Fixture.commit(core, "version.txt", "v3.11.0");
        core.tag().setName("v3.11.0").setAnnotated(true).setMessage("v3.11.0").call();
        // Pushed after the clone, so the host reaches v3.11.0 while the local core stays at
        // v3.10.0, which the table shows as Out of Date.
        host.publish(core);
        Files.write(new File(host.framework, "csp/version.txt").toPath(), "changed".getBytes());
        // The untracked build/out/a.o and the edited version.txt make csp Not Clean, while its tag
        // still matches the host.
        new File(host.framework, "csp/build/out").mkdirs();
        Files.write(new File(host.framework, "csp/build/out/a.o").toPath(), "object".getBytes());

        wizard = host.wizard(host.createCatalog("<Repo name=\"core\"/><Repo name=\"csp\"/>"), "HTTPS");
        // Two Next clicks pass the catalog and download pages and reach the configuration page.
        next(wizard, 2);
        table = find(find(wizard, PackageConfigPanel.class), JTable.class);
    }

    @After
    public void tearDown() {
        host.close();
    }

    private void clone(String name) throws Exception {
        Git.cloneRepository().setURI(host.url(name)).setDirectory(new File(host.framework, name)).call().close();
    }

    /**
     * Joins columns 0 to 3 (name, local version, remote version, status, as the expected strings
     * show) with " | ". The table is read on the event thread, as Swing requires.
     */
    private String row(int row) throws Exception {
        return edt(() -> String.join(" | ", (String) table.getValueAt(row, 0), (String) table.getValueAt(row, 1),
                (String) table.getValueAt(row, 2), (String) table.getValueAt(row, 3)));
    }

    private void select(int row) throws Exception {
        edt(() -> {
            table.setRowSelectionInterval(row, row);
            return null;
        });
    }

    @Test
    public void listsEachCatalogPackageWithItsVersionsAndStatus() throws Exception {
        assertEquals(2, (int) edt(() -> table.getRowCount()));
        assertEquals("core | v3.10.0 | v3.11.0 | Out of Date", row(0));
        assertEquals("csp | v1.0.0 | v1.0.0 | Up to Date, Not Clean", row(1));

        select(0);
        // The clean, out-of-date package can be updated but not cleaned, and the dirty, up-to-date
        // one the other way round.
        assertTrue(edt(() -> button(wizard, "Update Package").isEnabled() && !button(wizard, "Clean Package").isEnabled()));
        select(1);
        assertTrue(edt(() -> !button(wizard, "Update Package").isEnabled() && button(wizard, "Clean Package").isEnabled()));
    }

    @Test
    public void updateBringsAnOutOfDatePackageUpToDate() throws Exception {
        select(0);
        click(wizard, "Update Package");
        // The confirmation comes first, then the dialog reporting the update, which is closed once
        // its Close button is enabled.
        answer("Update Selected Package?", "Yes");
        answer("Update Package", "Close");

        // Polls because the status may change only after the dialog has closed.
        waitFor(() -> "Up to Date".equals(table.getValueAt(0, 3)));
        assertEquals("core | v3.11.0 | v3.11.0 | Up to Date", row(0));
    }

    @Test
    public void cleanDiscardsChangedAndUntrackedFiles() throws Exception {
        select(1);
        click(wizard, "Clean Package");
        answer("Really Clean Package?", "Yes");
        answer("Clean Package", "Close");

        waitFor(() -> "Up to Date".equals(table.getValueAt(1, 3)));
        // The untracked build folder must be gone, and isClean also requires that the edit to the
        // tracked version.txt was discarded.
        assertFalse(new File(host.framework, "csp/build").exists());
        try (Git git = Git.open(new File(host.framework, "csp"))) {
            assertTrue(git.status().call().isClean());
        }
    }

    @Test
    public void changeVersionChecksOutTheChosenTag() throws Exception {
        select(0);
        click(wizard, "Change Version");
        // The combo box starts on the version checked out locally.
        JComboBox<?> versions = find(dialog("Change Version"), JComboBox.class);
        assertEquals("v3.10.0", edt(() -> versions.getSelectedItem()));
        edt(() -> {
            versions.setSelectedItem("v3.9.0");
            return null;
        });
        answer("Change Version", "OK");

        assertEquals("v3.9.0", new String(Files.readAllBytes(new File(host.framework, "core/version.txt").toPath())));
        try (Git git = Git.open(new File(host.framework, "core"))) {
            // v3.9.0^{commit} peels the annotated tag to its commit so it can be compared with
            // HEAD. The tag ref alone would resolve to the tag object's id.
            assertEquals(git.getRepository().resolve("v3.9.0^{commit}"), git.getRepository().resolve("HEAD"));
        }
    }
}

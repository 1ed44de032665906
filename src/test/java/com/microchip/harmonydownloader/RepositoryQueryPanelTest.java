/*
 * Tests the catalog page, which reads repo.xml from the catalog repository and queries each listed
 * package on the host. The tests check the repository map the page stores in the wizard's values,
 * the error path for a catalog without repo.xml, the Help dialog, and the static fetch helpers.
 */
package com.microchip.harmonydownloader;

import static com.microchip.harmonydownloader.Fixture.*;
import static org.junit.Assert.*;

import com.microchip.harmonydownloader.wizard.WizardDialog;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class RepositoryQueryPanelTest {

    private Fixture host;

    @Before
    public void setUp() throws Exception {
        host = new Fixture();
        // build-7 is not a semantic version. It appears in the raw tag fetch but not among the
        // catalog's version tags.
        host.createPackage("core", "v1.0.0", "v1.1.0", "build-7");
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void catalogListsEveryServedRepositoryWithItsVersionTagsAndBranches() throws Exception {
        // missing names a repository the host does not serve, so it is left out of the map.
        WizardDialog wizard = host.wizard(host.createCatalog("<Repo name=\"core\"/><Repo name=\"missing\"/>"), "HTTPS");
        next(wizard, 1);

        @SuppressWarnings("unchecked")
        Map<String, Repository> repos = (Map<String, Repository>) wizard.getValues().get("RemoteRepoList");
        assertEquals(Collections.singleton("core"), repos.keySet());
        // Only the two version-shaped tags become keys.
        assertEquals(new HashSet<>(Arrays.asList("v1.0.0", "v1.1.0")), repos.get("core").getTags().keySet());
        assertEquals(Arrays.asList("master"), repos.get("core").getBranches());
    }

    @Test
    public void catalogWithoutRepoXmlFailsAndLeavesTheWizardUsable() throws Exception {
        File empty = new File(host.root, "empty");
        empty.mkdirs();
        // A file URL to an empty folder over the File protocol, so no host is contacted and
        // repo.xml cannot be found.
        WizardDialog wizard = host.wizard("file://" + empty.getPath(), "File");

        JOptionPane box = find(dialog("jGit Exception Occured"), JOptionPane.class);
        assertEquals("Failed to find repo.xml", box.getMessage());
        answer("jGit Exception Occured", "Ok");

        waitFor(() -> button(wizard, "Cancel").isEnabled());
        // After the error the wizard can still be cancelled, while Next stays disabled.
        assertFalse(edt(() -> button(wizard, "Next").isEnabled()));
        String failed = "Download operation failed.  See output window for details.";
        assertNotNull(edt(() -> find(wizard, JLabel.class, label -> failed.equals(label.getText()))));

        click(wizard, "Cancel");
        waitFor(() -> !wizard.isDisplayable());
    }

    @Test
    public void helpShowsTheCurrentPanelsHelp() throws Exception {
        WizardDialog wizard = host.wizard(host.createCatalog("<Repo name=\"core\"/>"), "HTTPS");
        waitFor(() -> button(wizard, "Help").isEnabled());
        click(wizard, "Help");

        JEditorPane text = find(dialog("Catalog Help"), JEditorPane.class);
        assertTrue(edt(() -> text.getText()).contains("queries the previously configured MPLAB Harmony repository"));
        answer("Catalog Help", "Close");
    }

    @Test
    public void fetchReturnsTheRemotesTagsAndBranches() throws Exception {
        // fetchGitTags returns every tag, build-7 included, in this order.
        assertEquals(Arrays.asList("build-7", "v1.0.0", "v1.1.0"), RepositoryQueryPanel.fetchGitTags(host.url("core"), "master"));
        assertEquals(Arrays.asList("master"), PackageDownloadPanel.fetchGitBranches(host.url("core")));
    }
}

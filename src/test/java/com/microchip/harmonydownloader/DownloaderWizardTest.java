/*
 * Runs the wizard end to end against a local git host serving one package. It checks the dialog's
 * title and icons, steps through two pages, and confirms that Finish closes the dialog with a
 * result.
 */
package com.microchip.harmonydownloader;

import static com.microchip.harmonydownloader.Fixture.*;
import static org.junit.Assert.*;

import com.microchip.harmonydownloader.wizard.WizardDialog;

import javax.swing.SwingUtilities;

import org.junit.Test;

public class DownloaderWizardTest {

    @Test
    public void wizardRunsItsStepsAndFinishEndsIt() throws Exception {
        Fixture host = new Fixture();
        host.createPackage("core", "v1.0.0");
        WizardDialog wizard = host.wizard(host.createCatalog("<Repo name=\"core\"/>"), "HTTPS");
        // Shown through invokeLater so the test thread is not held if setVisible blocks, as it
        // does for a modal dialog.
        SwingUtilities.invokeLater(() -> wizard.setVisible(true));

        assertEquals("MPLAB Harmony Downloader", wizard.getTitle());
        assertFalse(wizard.getIconImages().isEmpty());

        // next waits for Next to be enabled before each click, so the catalog has loaded before
        // the wizard moves on.
        next(wizard, 2);
        waitFor(() -> button(wizard, "Finish") != null);
        assertFalse(edt(() -> button(wizard, "Help").isEnabled()));

        click(wizard, "Finish");
        waitFor(() -> !wizard.isVisible());
        assertNotNull(wizard.getResult());
        host.close();
    }
}

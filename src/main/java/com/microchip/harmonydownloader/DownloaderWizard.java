/*
 * Reads Key=Value command-line arguments into a map, then builds and shows a three-page wizard
 * dialog on the Swing event thread. createWizard passes that map to the dialog. The JVM exits once
 * the event-thread task returns.
 */
package com.microchip.harmonydownloader;

import com.microchip.harmonydownloader.wizard.WizardDialog;
import com.microchip.harmonydownloader.wizard.WizardPanel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

/**
 * Starts the MPLAB Harmony downloader wizard.
 * <p>
 * Arguments are given as Key=Value pairs: FrameworkPath, ManifestURL and Protocol.
 */
public class DownloaderWizard {

    /**
     * Pages go to WizardDialog in list order: repository query, package download, package
     * configuration.
     */
    static WizardDialog createWizard(Map<String, String> args) {
        List<WizardPanel> panels = new ArrayList<>();

        panels.add(new RepositoryQueryPanel());
        panels.add(new PackageDownloadPanel());
        panels.add(new PackageConfigPanel());

        WizardDialog wizard = new WizardDialog(null, panels, args);
        wizard.setTitle("MPLAB Harmony Downloader");
        wizard.setWizardIcon(Utils.getResourceAsBuffer("harmony_icon.png"));
        wizard.setWizardWatermark(Utils.getResourceAsBuffer("watermark.png"));

        return wizard;
    }

    public static void main(String[] args) throws Exception {
        final Map<String, String> values = new HashMap<>();

        for (String arg : args) {
            int index = arg.indexOf('=');

            // An index above zero skips arguments with no '=' or an empty key. "A=b=c" maps A to
            // "b=c", and a repeated key keeps its last value.
            if (index > 0) {
                values.put(arg.substring(0, index), arg.substring(index + 1));
            }
        }

        // invokeAndWait builds the Swing components on the event dispatch thread and blocks main
        // until run returns.
        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                WizardDialog wizard = createWizard(values);
                wizard.setLocationRelativeTo(null);
                wizard.setVisible(true);
            }
        });

        // Ends the process even if other threads or windows are still alive.
        System.exit(0);
    }
}

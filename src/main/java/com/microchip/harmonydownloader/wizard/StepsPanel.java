/*
 * Draws the wizard's steps as a numbered list of labels on a white background, with the current
 * panel's label in bold. The constructor makes the first panel current, so an empty list fails
 * there. notifyCurrentPanelChanged swaps the highlighted panel and calls repaint, which redraws
 * the list through paintComponent.
 */
package com.microchip.harmonydownloader.wizard;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.List;

import javax.swing.JPanel;

public class StepsPanel extends JPanel
{
    private List <WizardPanel> panels;
    private WizardPanel currentPanel;
    private static Font font = new Font ("Tahoma", Font.PLAIN, 11);
    private static Font boldFont = new Font ("Tahoma", Font.BOLD, 11);

    public StepsPanel (List <WizardPanel> panels)
    {
        this.panels = panels;
        this.currentPanel = panels.get(0);
    }

    public void notifyCurrentPanelChanged (WizardPanel panel)
    {
        currentPanel = panel;
        repaint();
    }

    public void paintComponent (Graphics g)
    {
        g.setColor(Color.white);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());

        g.setColor(Color.black);

        // This Canvas is used only to obtain FontMetrics for the plain and bold fonts.
        Canvas cv = new Canvas ();
        int x = 0;
        int y = 0;
        int count = 1;

        for (WizardPanel panel : panels)
        {
            FontMetrics fm = null;

            if (panel == currentPanel)
            {
                g.setFont(boldFont);
                fm = cv.getFontMetrics(boldFont);
            }
            else
            {
                g.setFont(font);
                fm = cv.getFontMetrics(font);
            }

            // y grows before drawing because drawString takes the baseline; with a line height of
            // 14, baselines fall at 14, 28 and so on.
            y += fm.getHeight();

            // count numbers the steps from 1 in list order.
            g.drawString(String.format("%d:     %s", count++, panel.getStepText()), x, y);
        }
    }
}

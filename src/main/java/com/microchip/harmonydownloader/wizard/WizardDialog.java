/*
 * Runs a modal, step-by-step dialog over an ordered list of WizardPanel pages, showing one page at
 * a time in a central container next to a steps list and a current-step heading. Back and Next
 * move through the list by index, calling hiding on the page being left and showing on the page
 * being entered. Every move, content change or lock change ends in updateDialog, which recomputes
 * the button states and the warning line from the current page's validation. The values map,
 * seeded from the constructor arguments, is shared through getValues, and pressing Next on the
 * last page copies it into result and hides the dialog.
 */
package com.microchip.harmonydownloader.wizard;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.LayoutStyle;

/**
 * Wizard dialog
 *
 */
public class WizardDialog extends JDialog 
{
    /**
     * Pages in step order; a page's position here decides where Back and Next lead and which page
     * counts as last.
     */
    private List <WizardPanel> panels;
    /**
     * The page now inside panelContainer; panels.indexOf on it gives the step index used by
     * navigation and updateDialog.
     */
    private WizardPanel currentPanel;
    /**
     * Key/value store seeded from the constructor args; getValues hands out this same map, so
     * writes by any holder are what onFinish later copies.
     */
    private Map <String, Object> values;
    /**
     * Stays null until onFinish runs, so getResult returns null after Cancel or a window close.
     */
    private Map <String, Object> result;
    /**
     * While true, updateDialog disables all four buttons whatever the page's validation says.
     */
    private boolean locked;
    
    public WizardDialog(Frame parent, List <WizardPanel> panels, Map <String, String> args) 
    {
        // Passing true makes the dialog modal, so setVisible(true) blocks its caller until the
        // dialog is hidden.
        super (parent, true);
        // Builds and packs the components first, so the sizes read further down are the packed
        // sizes.
        initComponents();
        
        locked = false;
        // Both start disabled; the updateDialog call at the end enables them from the first page's
        // state.
        backButton.setEnabled(false);
        nextButton.setEnabled(false);
        
        // With no pages the constructor stops here, leaving values, panels and currentPanel unset
        // and Back and Next disabled.
        if (panels.isEmpty()) 
        {
            return;
        }
        
        values = new HashMap<String, Object>();
        values.putAll(args);
        
        // The dialog grows by however much the largest page exceeds the container: a 400x330
        // container with pages preferring 500x300 and 350x420 gives a largest size of 500x420, so
        // the dialog gains 100 pixels of width and 90 of height.
        Dimension sz = this.getSize();
        Dimension panelSz = this.panelContainer.getSize();
        
        // Dimension.getSize returns a copy, so growing largestPanelSz below leaves panelSz intact
        // for the difference taken afterwards.
        Dimension largestPanelSz = panelSz.getSize();
        
        for (WizardPanel panel : panels) 
        {
            Dimension wizardPanelSz = panel.getPreferredSize();
            if (wizardPanelSz.width > largestPanelSz.width)
            {
                largestPanelSz.width = wizardPanelSz.width;
            }
            if (wizardPanelSz.height > largestPanelSz.height) 
            {
                largestPanelSz.height = wizardPanelSz.height;
            }
        }
        
        // Reserving room for the largest page keeps the container from changing size when pages
        // are switched.
        panelContainer.setPreferredSize(largestPanelSz);
        
        // Each axis grows only when a page is larger on that axis; a smaller page never shrinks
        // the dialog.
        if (largestPanelSz.width > panelSz.width) 
        {
            sz.width += largestPanelSz.width - panelSz.width;
        }
        if (largestPanelSz.height > panelSz.height) 
        {
            sz.height += largestPanelSz.height - panelSz.height;
        }
        this.setSize(sz);
        
        // The steps list is built from the same list as navigation, so its entries follow the same
        // order.
        stepsPanel = new StepsPanel(panels);
        stepsPanelContainer.add(stepsPanel, BorderLayout.CENTER);
        this.panels = panels;
        
        // Gives every page a reference to this dialog before any page is shown.
        for (WizardPanel panel : panels)
        {
            panel.wizard = this;
        }
        
        // The first page is added to the container before showing() is called on it, matching the
        // order used when switching pages.
        currentPanel = panels.get(0);
        panelContainer.add(currentPanel, BorderLayout.CENTER);
        currentPanel.showing();
        nextButton.requestFocus();
        
        stepsPanel.notifyCurrentPanelChanged(currentPanel);
        currentStepLabel.setText(currentPanel.getStepText());
        
        // Closing from the window frame behaves like Cancel: the dialog goes away and result stays
        // null.
        addWindowListener(new WindowAdapter ()
        {
            @Override
            public void windowClosing (WindowEvent ev)
            {
                WizardDialog.this.dispose();
                WizardDialog.this.setVisible(false);
            }
        });
        // Sets the initial Back, Next, Help and Cancel states and the warning text from the first
        // page.
        updateDialog();
    }
    
    private void initComponents() 
    {

        jPanel1 = new JPanel ();
        watermarkLabel = new JLabel();
        stepsLabel = new JLabel();
        jSeparator1 = new JSeparator();
        stepsPanelContainer = new JPanel();
        jPanel2 = new JPanel();
        currentStepLabel = new JLabel();
        jSeparator2 = new JSeparator();
        panelContainer = new JPanel();
        warningLabel = new JLabel();
        jSeparator3 = new JSeparator();
        cancelButton = new JButton();
        nextButton = new JButton();
        backButton = new JButton();
        helpButton = new JButton();

        // The default close operation also disposes, in addition to the windowClosing handler
        // added in the constructor.
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        jPanel1.setBackground(Color.white);

        watermarkLabel.setHorizontalAlignment( JLabel.CENTER );

        stepsLabel.setFont(new Font("Tahoma", Font.BOLD, 11)); // NOI18N
        stepsLabel.setText("Steps");

        jSeparator1.setBackground(Color.black);
        jSeparator1.setForeground(Color.white);

        stepsPanelContainer.setBackground(new Color(255, 255, 255));
        stepsPanelContainer.setLayout(new BorderLayout());

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        // Left column laid out horizontally: a bold Steps heading, a separator and the steps list
        // sharing one width, with the watermark stretching across the whole column.
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(jSeparator1)
                    .addGroup(GroupLayout.Alignment.LEADING, jPanel1Layout.createSequentialGroup()
                        .addComponent(stepsLabel)
                                        .addGap(0, 148, Short.MAX_VALUE))
                                    .addComponent(stepsPanelContainer, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                        .addContainerGap())
                    .addComponent(watermarkLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        // Vertically the steps list takes the spare height (preferred 250) while the separator is
        // fixed at 10 and the watermark at 100 pixels.
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(stepsLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jSeparator1, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(stepsPanelContainer, GroupLayout.DEFAULT_SIZE, 250, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                    .addComponent(watermarkLabel, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE))
        );

        currentStepLabel.setFont(new Font("Tahoma", Font.BOLD, 11)); // NOI18N
        currentStepLabel.setText("Current Step");

        jSeparator2.setBackground(Color.black);
        jSeparator2.setForeground(SystemColor.control);

        panelContainer.setLayout(new BorderLayout());

        warningLabel.setForeground(Color.red);
        // The warning label has a fixed 40x20 size; the surrounding group layout still stretches
        // it horizontally through its maximum of Short.MAX_VALUE.
        warningLabel.setMaximumSize(new Dimension(40, 20));
        warningLabel.setMinimumSize(new Dimension(40, 20));
        warningLabel.setPreferredSize(new Dimension(40, 20));

        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(warningLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(panelContainer, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jSeparator2)
                        .addGroup(jPanel2Layout.createSequentialGroup()
                            .addComponent(currentStepLabel)
                                        .addGap(0, 0, Short.MAX_VALUE)))
                    .addContainerGap())
        );
        // Right column from top to bottom: current-step heading, a 10-pixel separator, the page
        // container (preferred height 330, absorbing extra space) and the 20-pixel warning line.
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanel2Layout.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(currentStepLabel)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(jSeparator2, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(panelContainer, GroupLayout.DEFAULT_SIZE, 330, Short.MAX_VALUE)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                    .addComponent(warningLabel, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
        );

        jSeparator3.setForeground(Color.black);

        cancelButton.setText("Cancel");
        cancelButton.addActionListener(new ActionListener ()
        {
            public void actionPerformed (ActionEvent evt)
            {
                cancelButtonActionPerformed(evt);
            }
        });

        nextButton.setText("Next");
        nextButton.addActionListener(new ActionListener ()
        {
            public void actionPerformed (ActionEvent evt)
            {
                nextButtonActionPerformed(evt);
            }
        });

        backButton.setText("Back");
        backButton.addActionListener(new ActionListener ()
        {
            public void actionPerformed (ActionEvent evt)
            {
                backButtonActionPerformed(evt);
            }
        });

        helpButton.setText("Help");
        helpButton.addActionListener(new ActionListener ()
        {
            public void actionPerformed (ActionEvent evt)
            {
                helpButtonActionPerformed(evt);
            }
        });

        // Content pane: the left column at its preferred width, the right column filling the rest,
        // then a separator and a row of four 100-pixel buttons pushed to the right by a
        // stretchable gap.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0)
                    .addComponent(jPanel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
            .addComponent(jSeparator3)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap(272, Short.MAX_VALUE)
                .addComponent(backButton, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(nextButton, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(cancelButton, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(helpButton, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jPanel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jSeparator3, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(cancelButton)
                        .addComponent(nextButton)
                        .addComponent(backButton)
                        .addComponent(helpButton))
                .addContainerGap())
        );

        // pack sizes the dialog to its components' preferred sizes; the constructor's size
        // arithmetic starts from this result.
        pack();
    }

    private void backButtonActionPerformed(ActionEvent evt) 
    {
        previousPanel();
    }

    private void nextButtonActionPerformed(ActionEvent evt) 
    {
        nextPanel();
    }

    private void cancelButtonActionPerformed(ActionEvent evt) 
    {
        // Result is not set, so a caller reading getResult after Cancel gets null.
        dispose();
        setVisible(false);
    }

    private void helpButtonActionPerformed(ActionEvent evt) 
    {
        onHelp();
    }
    
    /**
     * Re-runs validation for the current page so Next, Help and the warning line reflect its new
     * content; the panel argument itself is not used.
     */
    public void notifyContentUpdated (WizardPanel panel)
    {
        updateDialog();
    }
    
    private void previousPanel ()
    {
        // Going back from the last page must restore the label, because updateDialog only ever
        // sets it to Finish.
        nextButton.setText("Next");
        
        int index = panels.indexOf(currentPanel);
        // On the first page Back does nothing apart from the label reset above.
        if (index == 0)
        {
            return;
        }
        currentPanel.hiding();
        // The old page is removed before the new one is added, so the BorderLayout container holds
        // one page; add without a constraint places it in CENTER.
        panelContainer.remove(currentPanel);
        currentPanel = panels.get(index - 1);
        panelContainer.add(currentPanel);
        currentPanel.showing();
        nextButton.requestFocus();
        
        stepsPanel.notifyCurrentPanelChanged(currentPanel);
        currentStepLabel.setText(currentPanel.getStepText());
        updateDialog();
    }
    
    private void nextPanel()
    {
        int index = panels.indexOf(currentPanel);
        // On the last page Next acts as Finish: onFinish runs and no further page is sought.
        if (index == panels.size() - 1)
        {
            onFinish();
            return;
        }
        currentPanel.hiding();
        panelContainer.remove(currentPanel);
        currentPanel = panels.get(index + 1);
        panelContainer.add(currentPanel);
        currentPanel.showing();
        nextButton.requestFocus();
        
        stepsPanel.notifyCurrentPanelChanged(currentPanel);
        currentStepLabel.setText(currentPanel.getStepText());
        updateDialog();
    }
    
    /**
     * Derives every button state from the current index, the locked flag and the page's validation
     * issue.
     */
    private void updateDialog ()
    {
        int index = panels.indexOf(currentPanel);
        // Only switches the label to Finish; previousPanel is what changes it back.
        if (index == panels.size() - 1)
        {
            nextButton.setText("Finish");
        }
        
        if (!locked)
        {
            backButton.setEnabled(index > 0);
        }
        else
        {
            backButton.setEnabled(false);
        }
        
        // A null issue means the page is valid; any non-null issue disables Next, even one with
        // error false, which is only shown in black instead of red.
        WizardPanel.ValidationIssue issue = currentPanel.validateContent();
        if (!locked)
        {
            nextButton.setEnabled(issue == null);
        }
        else
        {
            nextButton.setEnabled(false);
        }
        
        if (issue != null)
        {
            warningLabel.setText(issue.text);
            
            if (issue.error)
            {
                warningLabel.setForeground(Color.red);
            }
            else
            {
                warningLabel.setForeground(Color.black);
            }
        }
        else
        {
            warningLabel.setText("");
        }
        
        if (!locked)
        {
            // Help is offered only when the current page supplies a help title.
            helpButton.setEnabled(currentPanel.getHelpTitle() != null);
        }
        else
        {
            helpButton.setEnabled(false);
        }
        
        // Cancel follows only the lock flag, so it stays available on every page while unlocked.
        cancelButton.setEnabled(!locked);
        repaint();
    }
    
    private void onHelp ()
    {
        // The help dialog takes the wizard's first icon image and the current page's help title
        // and text, and is shown after it is positioned over this dialog.
        WizardHelpDialog dlg = new WizardHelpDialog (null);
        dlg.setLocationRelativeTo(this);
        dlg.setIconImage(this.getIconImages().get(0));
        dlg.setTitle(currentPanel.getHelpTitle());
        dlg.setText(currentPanel.getHelpText());
        
        dlg.setVisible(true);
    }
    
    /**
     * Stores a new map holding the entries of values, so later changes to values do not alter
     * result; hiding the modal dialog returns control to whoever called setVisible(true).
     */
    protected void onFinish ()
    {
        this.result = new HashMap<String, Object>(values);
        setVisible(false);
    }
    
    public Object getResult ()
    {
        // The object returned is a Map of String to Object built in onFinish, or null when the
        // wizard was not finished.
        return this.result;
    }
    
    public void setWizardIcon(BufferedImage img)
    {
        this.setIconImage(img);
    }
    
    public void setWizardWatermark (BufferedImage img)
    {
        // The watermark fills the bottom of the left column, which is 100 pixels high.
        watermarkLabel.setIcon(new ImageIcon(img));
    }
    
    public Map <String, Object> getValues ()
    {
        // Returns the live shared map, not a copy; writes through it are included in the result on
        // Finish.
        return values;
    }
    
    public void lockDialog ()
    {
        // Locking applies at once because updateDialog re-evaluates every button right away.
        this.locked = true;
        updateDialog();
    }
    
    public void unlockDialog ()
    {
        this.locked = false;
        // Unlocking re-enables buttons only as far as the current index and validation allow.
        updateDialog();
    }
    
    // Variables declaration - do not modify                     
    private JButton backButton;
    private JButton cancelButton;
    private JLabel currentStepLabel;
    private JButton helpButton;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JSeparator jSeparator1;
    private JSeparator jSeparator2;
    private JSeparator jSeparator3;
    private JButton nextButton;
    private JPanel panelContainer;
    private JLabel stepsLabel;
    private JPanel stepsPanelContainer;
    private JLabel warningLabel;
    private JLabel watermarkLabel;
    /**
     * Package-private unlike the other components; it is created in the constructor, not in
     * initComponents.
     */
    StepsPanel stepsPanel;
    // End of variables declaration                   
    
}

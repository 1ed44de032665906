/*
 * A modal help dialog owned by a frame. It shows HTML text in a read-only, scrollable editor pane
 * with a right-aligned Close button. Callers supply the text through setText before showing it.
 */
package com.microchip.harmonydownloader.wizard;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Help dialog showing the current wizard panel's help text
 *
 */
public class WizardHelpDialog extends JDialog
{
    public WizardHelpDialog (Frame parent)
    {
        // Modal, so setVisible(true) blocks the calling thread until the dialog is closed.
        super (parent, true);
        initComponents();
    }

    private void initComponents ()
    {
        helpPane = new JEditorPane();
        jScrollPane1 = new JScrollPane();
        buttonPanel = new JPanel();
        closeButton = new JButton();

        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        // Sets the HTML content type, so later setText calls render markup instead of plain text.
        helpPane.setContentType("text/html");
        helpPane.setEditable(false);
        jScrollPane1.setViewportView(helpPane);
        // This preferred size, 400 by 200, drives the size pack gives the dialog.
        jScrollPane1.setPreferredSize(new Dimension(400, 200));

        closeButton.setText("Close");
        closeButton.addActionListener(new ActionListener ()
        {
            public void actionPerformed (ActionEvent evt)
            {
                closeButtonActionPerformed(evt);
            }
        });

        buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
        buttonPanel.add(closeButton);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(jScrollPane1, BorderLayout.CENTER);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);

        // Must run after all components are added so the sizing covers them.
        pack();
    }

    /**
     * Closing disposes the dialog, releasing its native window resources, as closing it from the
     * title bar also does.
     */
    private void closeButtonActionPerformed (ActionEvent evt)
    {
        dispose();
        setVisible(false);
    }

    /**
     * Replaces the whole document, parsing the text as HTML.
     */
    public void setText (String text)
    {
        helpPane.setText(text);
    }

    // Variables declaration - do not modify
    private JPanel buttonPanel;
    private JButton closeButton;
    private JEditorPane helpPane;
    private JScrollPane jScrollPane1;
    // End of variables declaration
}

/*
 * Base class for one wizard page: subclasses supply a step label and a validation result. Help
 * title and text default to null, and showing and hiding are empty hooks.
 */
package com.microchip.harmonydownloader.wizard;

import javax.swing.JPanel;

public abstract class WizardPanel extends JPanel
{
    WizardDialog wizard;
    
    /**
     * A validation message whose error flag is false when the one-argument constructor is used.
     */
    public static class ValidationIssue
    {
        public String text;
        public boolean error;
        
        public ValidationIssue (String text)
        {
            this.text = text;
            this.error = false;
        }
        
        public ValidationIssue (String text, boolean error)
        {
            this.text = text;
            this.error = error;
        }
    }
    
    public abstract String getStepText ();
    public abstract ValidationIssue validateContent ();
    
    public String getHelpTitle ()
    {
        return null;
    }
    
    public String getHelpText ()
    {
        return null;
    }
    
    public void showing ()
    {
        
    }
    
    public void hiding ()
    {
        
    }
    
    /**
     * Returns the package-private wizard field, which nothing in this class sets.
     */
    public final WizardDialog getWizard ()
    {
        return wizard;
    }
}

/*
 * Static helpers for the downloader's Swing UI: loading a bundled image, and modal Yes/No or Ok
 * dialogs shown over a given parent component.
 */
package com.microchip.harmonydownloader;

import java.awt.Component;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;

public class Utils {
    static BufferedImage getResourceAsBuffer(String path) {
        
        InputStream imgStream;
        BufferedImage myImg;
        
        // Load image
        try {
            // The path resolves against DownloaderWizard's class, so a leading slash means the
            // classpath root.
            imgStream = DownloaderWizard.class.getResourceAsStream(path);
        } catch (Exception ex) {
            return null;
        }
        
        // The stream is closed whether or not decoding succeeds, and ImageIO.read yields null when
        // no reader recognises the format.
        try (imgStream) {
            myImg = ImageIO.read(imgStream);
        } catch (IOException ex) {
            myImg = null;
        }
        
        return myImg;
    }
    
    static boolean showQuestionBox(Component root, String title, String msg) {
        Object[] options = {"Yes", "No"};

        int choice = JOptionPane.showOptionDialog(root, msg, title, JOptionPane.YES_NO_OPTION, 
            JOptionPane.QUESTION_MESSAGE, null, options, options[0]);

        // showOptionDialog returns the picked option's index, so 0 is Yes; closing the window
        // returns -1 and counts as No.
        return choice == 0;
    }
    
    static boolean showWarningBox(Component root, String title, String msg) {
        Object[] options = {"Yes", "No"};

        int choice = JOptionPane.showOptionDialog(root, msg, title, JOptionPane.YES_NO_OPTION, 
            JOptionPane.WARNING_MESSAGE, null, options, options[0]);

        return choice == 0;
    }
    
    static void showErrorBox(Component root, String title, String msg) {
        Object[] options = {"Ok"};
        
        JOptionPane.showOptionDialog(root, msg, title, JOptionPane.OK_OPTION, 
            JOptionPane.ERROR_MESSAGE, null, options, options[0]);
    }
    
}

/*
 * Shows, as one wizard step, the remote packages from the wizard's "RemoteRepoList" value that
 * have no folder yet under "FrameworkPath", and clones the ticked ones with JGit. repoList is the
 * shared state: updateRepoList fills it, RepoTableModel reads it by row index, and each
 * Repository's clone flag is the checkbox state. Pressing Download runs checkDependencies, then
 * the license dialog, then queues one clone task per ticked package on a TaskManager. The
 * manager's callbacks lock the wizard, drive the progress bar, and reset the panel through
 * showing(). While a download runs, validateContent keeps the wizard from moving on.
 */
package com.microchip.harmonydownloader;

import com.microchip.harmonydownloader.task.Task;
import com.microchip.harmonydownloader.task.TaskManager;
import com.microchip.harmonydownloader.wizard.WizardPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.Ref;

public class PackageDownloadPanel extends WizardPanel {

    private Map<String, Repository> localRepos;
    /**
     * Backs repoTable; row i of the table is repoList.get(i).
     */
    RepoTableModel tableModel;
    /**
     * Created on each Download press and set back to null in tasksComplete.
     */
    TaskManager tasks;
    /**
     * Holds only packages with no local folder at the last updateRepoList call; showing() sorts
     * it, and it sets the table's row order.
     */
    private List<Repository> repoList;
    /**
     * True from tasksStart until tasksComplete or taskFailed; validateContent returns an issue
     * while it is set.
     */
    boolean downloading;

    public PackageDownloadPanel() {
        // Must come first, because every widget field used below is created there.
        initComponents();
        localRepos = new HashMap<>();
        repoList = new ArrayList<>();

        tableModel = new RepoTableModel();
        // Replaces the placeholder model from initComponents; JTable then rebuilds its columns
        // from this model, which is why rebuild() runs later to style column 3.
        repoTable.setModel(tableModel);

        infoButton.setEnabled(false);
        repoTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                // Disabled on every selection event, so it ends up enabled only when the checks
                // below all pass.
                infoButton.setEnabled(false);

                // Skips the stream of events fired while a mouse drag is still changing the
                // selection.
                if(e.getValueIsAdjusting())
                    return;

                /* Get the current row */
                int row = repoTable.getSelectedRow();
                // getSelectedRow returns -1 when nothing is selected.
                if(row < 0)
                    return;
                // The view row is used directly as a repoList index; this works because no row
                // sorter is installed on the table.
                Repository repo = repoList.get(row);
                // A package without a description has nothing to show, so the button stays off.
                if(repo.getDescription() == null)
                    return;

                infoButton.setEnabled(true);
            }
        });

        downloading = false;

        // Sets the fixed width and checkbox renderer of column 3 and the initial Download button
        // state.
        rebuild();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        buttonGroup1 = new javax.swing.ButtonGroup();
        labelPanel = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        containerPanel = new javax.swing.JPanel();
        tablePanel = new javax.swing.JPanel();
        tableScrollPane = new javax.swing.JScrollPane();
        repoTable = new javax.swing.JTable();
        applyButton = new javax.swing.JButton();
        progressBar = new javax.swing.JProgressBar();
        jToolBar1 = new javax.swing.JToolBar();
        infoButton = new javax.swing.JButton();
        // Grows horizontally, pushing the select buttons to the right end of the toolbar.
        filler1 = new javax.swing.Box.Filler(new java.awt.Dimension(0, 0), new java.awt.Dimension(0, 0), new java.awt.Dimension(32767, 0));
        selectAllButton = new javax.swing.JButton();
        selectNoneButton = new javax.swing.JButton();

        // Shown in place of the table when showing() finds repoList empty.
        jLabel1.setText("There are no new packages available for download.  Please click \"Next\" to to continue.");

        javax.swing.GroupLayout labelPanelLayout = new javax.swing.GroupLayout(labelPanel);
        labelPanel.setLayout(labelPanelLayout);
        labelPanelLayout.setHorizontalGroup(
            labelPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(labelPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel1, javax.swing.GroupLayout.DEFAULT_SIZE, 488, Short.MAX_VALUE)
                .addContainerGap())
        );
        labelPanelLayout.setVerticalGroup(
            labelPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(labelPanelLayout.createSequentialGroup()
                .addComponent(jLabel1)
                .addGap(0, 242, Short.MAX_VALUE))
        );

        containerPanel.setLayout(new java.awt.BorderLayout());

        // Placeholder data only; the constructor swaps in RepoTableModel straight after this
        // method returns.
        repoTable.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null}
            },
            new String [] {
                "Title 1", "Title 2", "Title 3", "Title 4"
            }
        ));
        // Stretches the table to the scroll pane's height even when it has few rows.
        repoTable.setFillsViewportHeight(true);
        tableScrollPane.setViewportView(repoTable);

        applyButton.setText("Download");
        applyButton.setPreferredSize(new java.awt.Dimension(119, 23));
        applyButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                applyButtonActionPerformed(evt);
            }
        });

        jToolBar1.setFloatable(false);
        jToolBar1.setRollover(true);

        infoButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/microchip/harmonydownloader/info_icon.png")));
        infoButton.setToolTipText("Show Selected Package Description");
        infoButton.setFocusable(false);
        infoButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        infoButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        infoButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                infoButtonActionPerformed(evt);
            }
        });
        jToolBar1.add(infoButton);
        jToolBar1.add(filler1);

        selectAllButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/microchip/harmonydownloader/check.png")));
        selectAllButton.setToolTipText("Select All");
        selectAllButton.setFocusable(false);
        selectAllButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        selectAllButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        selectAllButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                selectAllButtonActionPerformed(evt);
            }
        });
        jToolBar1.add(selectAllButton);

        selectNoneButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/microchip/harmonydownloader/uncheck.png")));
        selectNoneButton.setToolTipText("Select None");
        selectNoneButton.setFocusable(false);
        selectNoneButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        selectNoneButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        selectNoneButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                selectNoneButtonActionPerformed(evt);
            }
        });
        jToolBar1.add(selectNoneButton);

        javax.swing.GroupLayout tablePanelLayout = new javax.swing.GroupLayout(tablePanel);
        tablePanel.setLayout(tablePanelLayout);
        tablePanelLayout.setHorizontalGroup(
            tablePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, tablePanelLayout.createSequentialGroup()
                .addGroup(tablePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(jToolBar1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(tablePanelLayout.createSequentialGroup()
                        .addComponent(progressBar, javax.swing.GroupLayout.DEFAULT_SIZE, 467, Short.MAX_VALUE)
                        .addGap(18, 18, 18)
                        .addComponent(applyButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addComponent(tableScrollPane))
                .addGap(0, 0, 0))
        );
        tablePanelLayout.setVerticalGroup(
            tablePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(tablePanelLayout.createSequentialGroup()
                .addComponent(jToolBar1, javax.swing.GroupLayout.PREFERRED_SIZE, 25, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0)
                .addComponent(tableScrollPane, javax.swing.GroupLayout.DEFAULT_SIZE, 261, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(tablePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                    .addComponent(applyButton, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(progressBar, javax.swing.GroupLayout.PREFERRED_SIZE, 28, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(0, 0, 0))
        );

        containerPanel.add(tablePanel, java.awt.BorderLayout.CENTER);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(containerPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addComponent(containerPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }// </editor-fold>//GEN-END:initComponents

    private void applyButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_applyButtonActionPerformed
        // Folder handed to LicenseDialog, presumably to locate the license texts it shows.
        String dir = (String)getWizard().getValues().get("ManifestDir");

        /* Check to see if all the selected dependencies are satisfied */
        checkDependencies();

        /* Show the license dialog to accept usage agreements */
        LicenseDialog licDlg = new LicenseDialog(SwingUtilities.getWindowAncestor(this), dir);
        // A false result (licenses not accepted) stops here, before any task is created.
        boolean res = licDlg.showDialog(this, repoList);
        if(res == false) {
            Utils.showErrorBox(this, "Software License Acceptance Required",
                    "You must accept the given software license usage agreements in order to download the selected packages.");
            return;
        }

        // The callbacks below run in place of this panel's own logic: they toggle the wizard lock,
        // the downloading flag and the buttons around the queued clone tasks.
        tasks = new TaskManager() {
            @Override
            public void tasksStart(Map<String, Object> vars) {
                getWizard().lockDialog();
                // Set before notifyContentUpdated so the wizard sees the panel as busy.
                downloading = true;
                getWizard().notifyContentUpdated(PackageDownloadPanel.this);
                applyButton.setEnabled(false);
            }

            @Override
            public void tasksComplete(Map<String, Object> vars) {
                getWizard().unlockDialog();
                applyButton.setEnabled(true);
                // Cloned packages now have folders, so they drop out of repoList here before the
                // table is told to redraw.
                updateRepoList();
                repoTable.tableChanged(new TableModelEvent(tableModel));
                // Disabled and then re-evaluated, so the button ends enabled only if some ticked
                // package is still missing.
                applyButton.setEnabled(false);
                updateCloneButton();

                progressBar.setString("Done!");

                downloading = false;
                tasks = null;
                getWizard().notifyContentUpdated(PackageDownloadPanel.this);

                /* Just reset the panel */
                showing();
            }

            @Override
            public void taskFailed(Task task, Map<String, Object> vars, Exception ex) {
                getWizard().unlockDialog();
                applyButton.setEnabled(true);
                updateRepoList();
                repoTable.tableChanged(new TableModelEvent(tableModel));

                /* Delete the failed task's directory, for cleanliness */
                Repository repo = (Repository)task.taskVars.get("repo");
                String path = getRepoPath(repo);
                // Removes any partly cloned folder, so localRepoExists no longer treats that
                // package as present.
                deleteDirectory(new File(path));

                downloading = false;
                getWizard().notifyContentUpdated(PackageDownloadPanel.this);

                /* Just reset the panel */
                showing();
            }

            @Override
            public void taskProgressUpdate(int total, int current) {
                getWizard().notifyContentUpdated(PackageDownloadPanel.this);
                progressBar.setMaximum(total);
                // Called with the manager's running counts; for example total 3 and current 1 fill
                // a third of the bar.
                progressBar.setValue(current);
            }
        };
        tasks.injectQueue();

        /* Add tasks to take care of downloading the repos */
        for(Repository repo : repoList) {
            // Only packages without a local folder and with the clone flag set get a task; all
            // others are skipped.
            if(localRepoExists(repo) == false) {
                if(repo.getClone() == true) {
                    Map<String, Object> taskVars = new HashMap<>();
                    taskVars.put("repo", repo);

                    tasks.addTask(new Task(taskVars) {

                        @Override
                        public boolean abortOnError() {
                            // Returns false, so a failed clone does not ask the manager to abort
                            // the queue.
                            return false;
                        }

                        @Override
                        public void preRun(Map<String, Object> vars) {
                            Repository repo = (Repository)taskVars.get("repo");
                            progressBar.setStringPainted(true);
                            // For example, a package named core shows Downloading package: "core".
                            progressBar.setString(String.format("Downloading package: \"%s\"", repo.getName()));
                        }

                        @Override
                        public boolean run(Map<String, Object> vars) throws Exception {
                            Repository repo = (Repository)taskVars.get("repo");

                            String repoURL;
                            // Every clone checks out this fixed branch.
                            String branch = "master";

                            if(repo.getPort() == null)
                                repoURL = String.format("https://%s%s%s.git", repo.getURL(), repo.getPath(), repo.getName());
                            else
                                repoURL = String.format("https://%s:%d%s%s.git", repo.getURL(), repo.getPort(), repo.getPath(), repo.getName());

                            // Clones into the same canonical folder that localRepoExists and
                            // taskFailed use; on failure call() throws, so the lines below are
                            // skipped and the exception goes to the manager.
                            Git git = Git.cloneRepository()
                                    .setURI(repoURL)
                                    .setDirectory(new File(getRepoPath(repo)))
                                    .setBranch(branch)
                                    .call();
                            // Cleared only after a successful clone, so a failed package stays
                            // ticked.
                            repo.setClone(false);
                            // Releases the repository handle JGit opened for the clone.
                            git.close();

                            return true;
                        }

                        @Override
                        public void postRun(Map<String, Object> vars) {
                        }
                    });
                }
            }
        }

        /* Execute all the tasks */
        tasks.exec(null);
    }//GEN-LAST:event_applyButtonActionPerformed

    private void selectNoneButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_selectNoneButtonActionPerformed
        // Unticks optional packages only; required ones keep their forced state.
        tableModel.selectNone();
    }//GEN-LAST:event_selectNoneButtonActionPerformed

    private void selectAllButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_selectAllButtonActionPerformed
        tableModel.selectAll();
    }//GEN-LAST:event_selectAllButtonActionPerformed

    private void infoButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_infoButtonActionPerformed
        // This button is enabled only while a row with a description is selected, so row is never
        // -1 here.
        int row = repoTable.getSelectedRow();
        Repository repo = repoList.get(row);

        Object[] options = {"OK"};
        // Wrapping the description in html lets JOptionPane render its markup and wrap long text;
        // the single "OK" option means only one button appears.
        JOptionPane.showOptionDialog(SwingUtilities.getWindowAncestor(this),
                "<html>" + repo.getDescription() + "</html>",
                "Package Description: " + repo.getName(),
                javax.swing.JOptionPane.YES_NO_OPTION,
                javax.swing.JOptionPane.INFORMATION_MESSAGE,
                null, options, options[0]);
    }//GEN-LAST:event_infoButtonActionPerformed


    @Override
    public String getStepText() {
        return "Download Packages";
    }

    @Override
    public WizardPanel.ValidationIssue validateContent() {
        // An empty message still blocks the step while clones are running.
        if(downloading)
            return new ValidationIssue("");

        // repoList holds only missing packages, and showing() forces required ones to ticked, so
        // any required missing package keeps this check failing until it is downloaded.
        for(Repository repo : repoList) {
            if(repo.isRequired() && (repo.getClone() == true))
                return new WizardPanel.ValidationIssue("Please click \"Download\" to download required packages.");
        }

        // Null means the step is complete and the wizard may move on.
        return null;
    }

    @Override
    public String getHelpTitle() {
        return "Package Download Help";
    }

    @Override
    public String getHelpText() {
        StringBuilder str = new StringBuilder();
        str.append("<html>This panel downloads new packages to the local system.  "
                + "Required packages must be downloaded to have a working MPLAB Harmony framework.</html>");
        return str.toString();
    }

    /**
     * Lists the branch heads of a remote without cloning it; for example refs/heads/feature/x
     * becomes feature/x. The names are sorted alphabetically, and a failed remote query throws the
     * JGit exception to the caller.
     */
    public static List<String> fetchGitBranches(String gitUrl) throws Exception {
        List<String> branches = new ArrayList<>();

        Collection<Ref> refs = Git.lsRemoteRepository().setHeads(true).setRemote(gitUrl).call();
        for (Ref ref : refs) {
            branches.add(ref.getName().replace("refs/heads/", ""));
        }

        Collections.sort(branches);
        return branches;
    }

    /**
     * Custom TableModel reading repoList live, so row count and values always follow the list's
     * current contents; only column 3 (the clone flag) is ever written back.
     */
    class RepoTableModel implements TableModel {

        /**
         * JTable registers itself here when the model is set; notifyListeners fires change events
         * to each of these.
         */
        List<TableModelListener> _listeners;

        public RepoTableModel() {
            _listeners = new ArrayList<>();
        }

        @Override
        public int getRowCount() {
            return repoList.size();
        }

        @Override
        public int getColumnCount() {
            return 4;
        }

        @Override
        public String getColumnName(int columnIndex) {
            switch(columnIndex) {
                case 0: return "Name";
                case 1: return "Address";
                case 2: return "Dependencies";
                case 3: return "Download";
            }

            return null;
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            switch(columnIndex) {
                case 0: return String.class;
                case 1: return String.class;
                case 2: return String.class;
                // Boolean tells JTable to use its checkbox editor for the Download column.
                case 3: return Boolean.class;
            }

            return null;
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            // Editable only when the package has no local folder and is not required; required
            // missing packages stay locked as ticked.
            if(columnIndex == 3) {
                if((localRepoExists(repoList.get(rowIndex)) == false) && (repoList.get(rowIndex).isRequired() == true))
                    return false;

                return localRepoExists(repoList.get(rowIndex)) == false;
            }

            return false;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            switch(columnIndex) {
                case 0: return repoList.get(rowIndex).getName();
                case 1: 
                    // Builds the same address as the clone task, so the table shows exactly the
                    // URL that will be cloned.
                    Repository repo = repoList.get(rowIndex);
                    String path;
                    if(repo.getPort() == null)
                        path = String.format("https://%s%s%s.git", repo.getURL(), repo.getPath(), repo.getName());
                    else
                        path = String.format("https://%s:%d%s%s.git", repo.getURL(), repo.getPort(), repo.getPath(), repo.getName());
                    return path;
                case 2:
                    List<String> deps = repoList.get(rowIndex).getDependencies();
                    // A package with no dependencies shows "None"; otherwise the names are joined,
                    // so ["a", "b"] shows "a, b".
                    if(deps.isEmpty()) return "None";
                    StringBuilder str = new StringBuilder();
                    for(String dep : deps) {
                        str.append(dep);
                        if(deps.indexOf(dep) != deps.size() - 1)
                            str.append(", ");
                    }
                    return str.toString();
                case 3:
                    // A package that already has a folder always shows unticked, whatever its flag
                    // holds.
                    if(localRepoExists(repoList.get(rowIndex)) == true)
                        return false;
                    return repoList.get(rowIndex).getClone();
            }

            return null;
        }

        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            switch(columnIndex) {
                case 3:
                    // Writes to packages that already have a folder are dropped, and no event is
                    // fired for them.
                    if(localRepoExists(repoList.get(rowIndex)) == true)
                        return;
                    repoList.get(rowIndex).setClone((Boolean)aValue);
                    break;
            }
            // Fires for any column, so the Download button state is rechecked after every edit.
            notifyListeners(rowIndex, columnIndex);
        }

        @Override
        public void addTableModelListener(TableModelListener l) {
            _listeners.add(l);
        }

        @Override
        public void removeTableModelListener(TableModelListener l) {
            _listeners.remove(l);
        }

        public void notifyListeners(int row, int col) {
            // A row and column of -1 equal TableModelEvent.HEADER_ROW, which JTable treats as a
            // structure change and answers by recreating its columns.
            TableModelEvent evt = new TableModelEvent(this, row, col);
            Iterator<TableModelListener> lItr = _listeners.iterator();
            while(lItr.hasNext()) {
                lItr.next().tableChanged(evt);
            }

            // Keeps the Download button in step with the ticks after every change.
            updateCloneButton();
        }

        public void selectAll() {
            for(Repository repo : repoList) {
                if(localRepoExists(repo) == true)
                    continue;

                // Required packages are left at the state showing() forced on them.
                if(repo.isRequired() == false)
                    repo.setClone(true);
            }
            notifyListeners(-1, -1);
            // notifyListeners(-1, -1) made JTable rebuild its columns, so column 3's width and
            // renderer must be reapplied.
            rebuild();
        }

        public void selectNone() {
            for(Repository repo : repoList) {
                if(localRepoExists(repo) == true)
                    continue;

                if(repo.isRequired() == false)
                    repo.setClone(false);
            }
            notifyListeners(-1, -1);
            rebuild();
        }
    }

    /**
     * Draws the Download column as a centred checkbox that is greyed out wherever the model
     * refuses edits.
     */
    private class CloneCellRenderer extends DefaultTableCellRenderer {

        /**
         * One checkbox is reused for every cell; each call resets all the state it shows.
         */
        private final JCheckBox renderer = new JCheckBox();

        public CloneCellRenderer() {
            renderer.setHorizontalAlignment(CENTER);
        }
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column) {
            Color bg = isSelected ? table.getSelectionBackground() : table.getBackground();
            renderer.setBackground(bg);
            // Required and local packages therefore appear disabled.
            renderer.setEnabled(table.isCellEditable(row, column));
            // A null value is drawn unticked.
            renderer.setSelected((value != null && (Boolean) value));
            return renderer;
        }
    }

    // <editor-fold defaultstate="collapsed" desc="Variable Declarations">//GEN-BEGIN:variables
    private javax.swing.JButton applyButton;
    private javax.swing.ButtonGroup buttonGroup1;
    /**
     * Holds either tablePanel or labelPanel; showing() swaps between them.
     */
    private javax.swing.JPanel containerPanel;
    private javax.swing.Box.Filler filler1;
    private javax.swing.JButton infoButton;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JToolBar jToolBar1;
    private javax.swing.JPanel labelPanel;
    private javax.swing.JProgressBar progressBar;
    private javax.swing.JTable repoTable;
    private javax.swing.JButton selectAllButton;
    private javax.swing.JButton selectNoneButton;
    private javax.swing.JPanel tablePanel;
    private javax.swing.JScrollPane tableScrollPane;
    // End of variables declaration//GEN-END:variables

    private boolean localRepoExists(Repository repo) {
        // For example, FrameworkPath /opt/fw and name core check /opt/fw/core; any existing file
        // or folder there counts.
        String frameworkPath = (String)getWizard().getValues().get("FrameworkPath");
        File file = new File(frameworkPath + File.separator + repo.getName());
        return file.exists();
    }

    @Override
    public void showing() {
        // Refreshes repoList first, so packages cloned since the last visit disappear from the
        // table.
        updateRepoList();

        if(repoList.isEmpty()) {
            containerPanel.removeAll();
            containerPanel.add(labelPanel, BorderLayout.CENTER);

            /* Quick hack to get the layout to update correctly */
            containerPanel.invalidate();
            containerPanel.repaint();
            labelPanel.repaint();
            // Hiding and reshowing both panels makes Swing lay out and paint the swapped-in label.
            containerPanel.setVisible(false);
            containerPanel.setVisible(true);
            labelPanel.setVisible(false);
            labelPanel.setVisible(true);
        } else {
            containerPanel.removeAll();
            containerPanel.add(tablePanel, BorderLayout.CENTER);

            // Sort repository names
            Collections.sort(repoList);

            // Force checked state
            for (Repository repo : repoList) {
                // Required missing packages are always ticked and optional ones start ticked, so
                // each visit resets any earlier unticking.
                if (repo.isRequired()) {
                    if(localRepoExists(repo) == false)
                        repo.setClone(true);
                    else
                        repo.setClone(false);
                } else {
                    repo.setClone(true);
                }
            }

            // Rebuild table
            rebuild();
        }
    }

    /**
     * Returns the canonical form of FrameworkPath plus the package name, used both as the clone
     * target and for cleanup after a failure; an IOException yields an empty string.
     */
    private String getRepoPath(Repository repo) {
        String path = (String)getWizard().getValues().get("FrameworkPath");
        path = path + File.separator + repo.getName();

        try {
            return new File(path).getCanonicalPath();
        } catch(IOException ex) {
            return "";
        }
    }

    /**
     * Deletes depth first so each folder is empty before its own delete; only the top delete's
     * result is returned, and nested results are ignored.
     */
    private static boolean deleteDirectory(File directory) {
        if(directory.exists()){
            File[] files = directory.listFiles();
            // listFiles returns null for a plain file or on an I/O error, so then only the entry
            // itself is deleted.
            if(null != files){
                for(File file : files) {
                    if(file.isDirectory()) {
                        deleteDirectory(file);
                    } else {
                        file.delete();
                    }
                }
            }
        }
        // For a path that does not exist this returns false.
        return(directory.delete());
    }

    private void updateCloneButton() {
        // Starts disabled and returns at the first ticked package still missing, so the button is
        // on only if there is something to clone.
        applyButton.setEnabled(false);
        for(Repository repo : repoList) {
            if(localRepoExists(repo) == true)
                continue;

            if(repo.getClone()) {
                applyButton.setEnabled(true);
                return;
            }
        }
    }

    /**
     * Fixes the Download column at 80 pixels and installs the checkbox renderer; it must be redone
     * after any column rebuild by JTable.
     */
    private void rebuild() {
        TableColumnModel tcm = repoTable.getColumnModel();
        tcm.getColumn(3).setWidth(80);
        tcm.getColumn(3).setPreferredWidth(80);
        tcm.getColumn(3).setResizable(false);
        tcm.getColumn(3).setMinWidth(80);
        tcm.getColumn(3).setMaxWidth(80);
        tcm.getColumn(3).setCellRenderer(new CloneCellRenderer());

        updateCloneButton();
    }

    private void updateRepoList() {
        // Cleared and refilled from the wizard's map each time, so the list never keeps stale
        // entries.
        repoList.clear();

        @SuppressWarnings("unchecked")
        Map<String, Repository> remoteRepos = (Map<String, Repository>)getWizard().getValues().get("RemoteRepoList");

        // Map order decides the list order until showing() sorts it.
        for(String key : remoteRepos.keySet()) {
            if(localRepoExists(remoteRepos.get(key)) == false)
                repoList.add(remoteRepos.get(key));
        }
    }

    /**
     * Exact, case-sensitive name match; returns null for a name not in repoList, such as a package
     * that already has a folder.
     */
    private Repository findRepoInList(String name) {
        for(Repository repo : repoList) {
            if(repo.getName().equals(name))
                return repo;
        }
        return null;
    }

    /**
     * Checks only direct dependencies of ticked packages; a dependency that is missing from
     * repoList, already ticked or already present locally counts as met.
     */
    private void checkDependencies() {
        if(repoList.isEmpty())
            return ;

        /* Build a list of packages that are missing dependencies */
        Map<String, List<String>> needs = new HashMap<>();
        for(Repository repo : repoList) {
            /* Not marked for download?  Look no further.. */
            if(repo.getClone() == false)
                continue;

            /* Don't worry about no dependencies  */
            if(repo.getDependencies().isEmpty())
                continue;

            List<String> dependencies = repo.getDependencies();

            /* Check the dependencies against packages to download */
            for(String dep : dependencies) {
                // Names that are not in repoList are skipped, so a dependency not listed remotely
                // is never reported.
                Repository target = findRepoInList(dep);
                if(target == null)
                    continue;

                /* Already marked for download.. don't worry! */
                if(target.getClone())
                    continue;

                /* If the repo already exists, it is also a non-issue */
                if(localRepoExists(target))
                    continue;

                /* If we make it here, the target repo doesn't exist, and will not exist
                 * and now the repo has an unmet dependency. */
                List<String> list = needs.get(repo.getName());
                if(list == null) {
                    list = new ArrayList<>();
                    needs.put(repo.getName(), list);
                }

                // Sorted after each add, so for A depending on C and B, both unticked, needs holds
                // A -> [B, C].
                list.add(dep);
                Collections.sort(list);
            }
        }

        if(needs.isEmpty())
            return ;

        /* Build a message to notify the user that they need to mark other
         * packages for download */
        StringBuilder str = new StringBuilder();
        str.append("<html><br>");
        str.append("The following packages have unsatisfied dependencies:<br><br>");
        // HashMap key order sets the line order, so packages can appear in any order in the
        // message.
        for(String repo : needs.keySet()) {
            List<String> deps = needs.get(repo);
            str.append(repo).append(" -> ");
            for(String dep : deps) {
                str.append(dep);
                if(deps.indexOf(dep) != deps.size() - 1)
                    str.append(", ");
            }
            str.append("<br>");
        }
        str.append("<br>");
        str.append("Automatically mark them for download?");
        str.append("</html>");

        /* Show the message and query user acceptance */
        boolean res;
        res = Utils.showQuestionBox(this, "Unsatisfied Package Dependencies", str.toString());
        if(res) {
            /* Automatically go through the dependencies and mark them
             * for download */
            for(String repo : needs.keySet()) {
                List<String> dependencies = needs.get(repo);
                for(String dep : dependencies) {
                    Repository target = findRepoInList(dep);
                    // Never null, because only names that findRepoInList found were recorded in
                    // needs.
                    target.setClone(true);
                }
            }
            // A full-table event redraws the newly ticked checkboxes.
            repoTable.tableChanged(new TableModelEvent(tableModel));
        }
    }
}

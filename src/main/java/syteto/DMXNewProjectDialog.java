/*
 * Starts a new project in one of two ways. run lists the .tpl files in the user's templates
 * folder, lets the user pick one by name, and has the scene table, channel panel and sequence
 * dialog each read that same file. run_alt instead asks for a project name, a channel count and a
 * scene count, and builds empty tables. On success both enable the channel and scene menus and the
 * control panel buttons, and leave SyteTo.projectfile null, so the project has no file yet.
 */
package syteto;

import java.awt.GridLayout;
import java.io.File;
import java.io.FilenameFilter;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

public class DMXNewProjectDialog {

    /**
     * Static fields that each run_alt call replaces with fresh components.
     */
    public static JSpinner num_channels_spinner;
    public static JSpinner num_scenes_spinner;
    public static JTextField pr_name;

    public static void run() {
        File f = new File(DMXFiles.userdir + File.separator + "templates" + File.separator);
        String templates[] = f.list(new templatefilter());
        // f.list gives null when the folder is missing or unreadable; in that case, or with no
        // templates, the method returns before it changes any project state.
        if (templates == null || templates.length == 0) {
            return;
        }
        // Reached only when at least one template exists; dirty and projectfile are cleared even
        // if the user then cancels the choice.
        SyteTo.dirty = false;
        SyteTo.projectfile = null;
        for (int i = 0; i < templates.length; i++) {
            // Cuts the four-character ".tpl" suffix that the filter guarantees, so "stage.tpl" is
            // listed as "stage"; the suffix is put back when the path is rebuilt below.
            templates[i] = templates[i].substring(0, (templates[i].length() - 4));
        }
        String s = (String) JOptionPane.showInputDialog(
                SyteTo.window,
                Dmxtranslator.get("choose_template"),
                Dmxtranslator.get("gw_type"),
                JOptionPane.PLAIN_MESSAGE,
                null,
                templates,
                templates[0]);
        if ((s != null) && (s.length() > 0)) {
            s = DMXFiles.userdir + File.separator + "templates" + File.separator + s + ".tpl";
            SyteTo.scenetable.readxmltable(s);
            SyteTo.chpanel.readxmltable(s);
            SyteTo.seqdialog.readxmltable(s);
            SyteTo.Menubar.chszsetEnabled(true);
            Dmxcontrolpanel.setbuttEnabled(true);
            SyteTo.projectfile = null;
        }
        // Runs even when the dialog is cancelled, so the project name is blanked in either case.
        dmxcommpanel.setprname("");
    }

    private static class templatefilter implements FilenameFilter {
        @Override
        public boolean accept(File dir, String name) {
            return (name.endsWith(".tpl"));
        }
    }

    public static void run_alt() {
        JPanel optionPanel;
        optionPanel = new JPanel(new GridLayout(0, 1));
        // Channels range from 1 to 512 with a default of 32, and scenes from 1 to 64 with a
        // default of 16; the models keep the values in range, so the Integer casts below always
        // get bounded numbers.
        num_channels_spinner = new JSpinner(new SpinnerNumberModel(32, 1, 512, 1));
        num_scenes_spinner = new JSpinner(new SpinnerNumberModel(16, 1, 64, 1));
        pr_name = new JTextField("");
        optionPanel.add(new JLabel(Dmxtranslator.get("pr_name") + ":"));
        optionPanel.add(pr_name);
        optionPanel.add(new JLabel(Dmxtranslator.get("num_channels")));
        optionPanel.add(num_channels_spinner);
        optionPanel.add(new JLabel(Dmxtranslator.get("num_scenes")));
        optionPanel.add(num_scenes_spinner);
        int result = JOptionPane.showConfirmDialog(
                SyteTo.window,
                optionPanel,
                Dmxtranslator.get("enter_numbers"),
                JOptionPane.OK_CANCEL_OPTION);
        if (result == JOptionPane.OK_OPTION) {
            //generate empty scene table
            SyteTo.scenetable.new_project((Integer) num_scenes_spinner.getValue());
            SyteTo.chpanel.new_project((Integer) num_channels_spinner.getValue());
            SyteTo.seqdialog.new_project();
            SyteTo.Menubar.chszsetEnabled(true);
            Dmxcontrolpanel.setbuttEnabled(true);
            SyteTo.projectfile = null;
            dmxcommpanel.setprname(pr_name.getText());
        }
    }


}

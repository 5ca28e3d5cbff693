/*
 * Holds the application's folder paths and the list of recently opened projects. make_files
 * derives every folder from the APPDATA and USERPROFILE environment variables plus the subpath it
 * is given, and must run before the other methods. The recent list is kept as two parallel lists
 * of names and directories, where an empty directory means the default projects folder. make_menu
 * loads it from sys.lastopened, new_file updates and rewrites it, and act_get_project_file turns a
 * chosen name back into a path while pointing userdir and exportsdir at its folder.
 */
package syteto;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

public class DMXFiles {

    static String xdir = "";
    /**
     * Parallel to pr_dirs: entry i of both lists describes one project, oldest first.
     */
    static ArrayList<String> pr_names = new ArrayList<>();
    static ArrayList<String> pr_dirs = new ArrayList<>();
    public static String appdir = "";
    public static String userdir = "";
    public static String orguserdir = "";
    public static String macrodir = "";
    public static String exportsdir = "";
    static JMenu filesmenu;

    /**
     * dir is joined without added separators, so it needs a separator at both ends, as the default
     * path in SyteTo.main has.
     */
    public static void make_files(String dir) {
        xdir = dir;
        appdir = System.getenv("APPDATA") + xdir;

        userdir = System.getenv("USERPROFILE") + File.separator + "Documents" + xdir + "projects";

        orguserdir = System.getenv("USERPROFILE") + File.separator + "Documents" + xdir + "projects";
        macrodir = System.getenv("USERPROFILE") + File.separator + "Documents" + xdir + "macros";
        exportsdir = System.getenv("USERPROFILE") + File.separator + "Documents" + xdir + "exports";

    }

    public static void make_menu(JMenu parent) {

        filesmenu = parent;
        try {
            // sys.lastopened holds one project per line, with the name and directory separated by
            // a tab. An empty or missing file leaves the lists empty, because the IOException is
            // caught below.
            try (BufferedReader in = new BufferedReader(new FileReader(appdir + File.separator + "sys.lastopened", StandardCharsets.UTF_8))) {
                if (!in.ready()) {
                    throw new IOException();
                }
                String newdir;
                String in_line;
                while ((in_line = in.readLine()) != null) {
                    String intok[] = in_line.split("\t");
                    if (intok.length == 0) {
                        continue;
                    }
                    String newname = intok[0].trim();
                    newdir = "";
                    if (intok.length > 1) {
                        newdir = intok[1].trim();
                    }
                    // Entries whose file no longer exists are skipped, so they are also left out
                    // the next time new_file rewrites the file.
                    if (newdir.equals("")) {
                        if (!(new File(orguserdir + File.separator + newname).exists())) {
                            continue;
                        }
                    } else {
                        if (!(new File(newdir + File.separator + newname).exists())) {
                            continue;
                        }
                    }
                    pr_names.add(newname);
                    pr_dirs.add(newdir);
                }
            }
        } catch (IOException x) {
        }
        // show last opened files
        for (int i = pr_names.size() - 1; i >= 0; i--) {
            JMenuItem menuItem = new JMenuItem(pr_names.get(i) + "  " + (i));
            menuItem.setMnemonic('0' + (i));
            menuItem.addActionListener(SyteTo.actionlistener);
            menuItem.setActionCommand("open_f;" + pr_names.get(i));
            filesmenu.add(menuItem);
        }
    }

    /**
     * A file in the default projects folder is stored with an empty directory and resets exports
     * to the default folder; any other file makes its own folder the exports folder.
     */
    public static void new_file(String fullpath) {
        File f = new File(fullpath);
        String name = f.getName();
        String pathname = f.getParent();

        if (f.getParent().equals(orguserdir)) {
            pathname = "";
            userdir = orguserdir;
            exportsdir = System.getenv("USERPROFILE") + File.separator + "Documents" + xdir + File.separator + "exports";
        } else {
            exportsdir = pathname;
        }

        // Matching is by name alone, so the same name in another folder replaces the older entry.
        for (int i = 0; i < pr_names.size(); i++) {
            if (name.equals(pr_names.get(i))) {
                pr_names.remove(i);
                pr_dirs.remove(i);
            }
        }
        // Keeps at most nine entries: when nine are present, the oldest, at index 0, is dropped
        // before the new name is appended at the end.
        if (pr_names.size() > 8) {
            pr_names.remove(0);
            pr_dirs.remove(0);
        }

        pr_names.add(name);
        pr_dirs.add(pathname);

        // The whole list is rewritten on each call. A write failure is printed, and the menu is
        // still rebuilt.
        try (PrintWriter writer = new PrintWriter(appdir + File.separator + "sys.lastopened", "UTF-8")) {
            for (int i = 0; i < pr_names.size(); i++) {
                writer.write(pr_names.get(i) + "\t" + pr_dirs.get(i) + "\n");
            }
        } catch (IOException ex) {
            System.out.println(ex);
        }
        update_menu();
    }

    public static void update_menu() {
        filesmenu.removeAll();
        for (int i = pr_names.size() - 1; i >= 0; i--) {
            JMenuItem menuItem = new JMenuItem(pr_names.get(i) + "  " + (i));
            menuItem.setMnemonic('0' + (i));
            menuItem.addActionListener(SyteTo.actionlistener);
            menuItem.setActionCommand("open_f;" + pr_names.get(i));
            filesmenu.add(menuItem);
        }
    }

    /**
     * Returns the full path of the first entry with this name and makes its folder the current
     * project and exports folder. Returns an empty string if the name is unknown.
     */
    public static String act_get_project_file(String prname) {
        for (int i = 0; i < pr_names.size(); i++) {
            if (prname.equals(pr_names.get(i))) {
                if (pr_dirs.get(i).equals("")) {
                    userdir = System.getenv("USERPROFILE") + File.separator + "Documents" + xdir + File.separator + "projects";
                    exportsdir = System.getenv("USERPROFILE") + File.separator + "Documents" + xdir + File.separator + "exports";
                } else {
                    userdir = pr_dirs.get(i);
                    exportsdir = pr_dirs.get(i);
                }
                return userdir + File.separator + prname;
            }
        }
        return "";
    }
}

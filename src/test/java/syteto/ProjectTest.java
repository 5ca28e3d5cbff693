/*
 * Covers the project life cycle from the File menu: new projects, templates, save and save-as,
 * opening by chooser or from the recent list, and what the project file holds. Projects are saved
 * through the file chooser into DMXFiles.orguserdir; a save counts as done once the file exists
 * and SyteTo.dirty is false, and an open counts as done when the project name label or channel
 * count changes. Opening is tested after starting an unrelated project, so each value that comes
 * back must have been loaded from the file.
 */
package syteto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JComboBox;
import javax.swing.JMenu;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ProjectTest {

    @BeforeAll
    static void start() throws Exception {
        Gui.start();
    }

    /**
     * True only when the menus at indexes 1 through 4 and the scene list are enabled; index 0 is
     * not checked.
     */
    static boolean projectMenusEnabled() {
        for (int i = 1; i <= 4; i++) {
            if (!SyteTo.Menubar.getMenu(i).isEnabled()) {
                return false;
            }
        }
        return Dmxcontrolpanel.sceneList.isEnabled();
    }

    /**
     * Returns right after choosing the file; callers wait for the save themselves.
     */
    static File saveAs(String name) {
        File f = new File(DMXFiles.orguserdir, name);
        Gui.click("save_asp");
        Gui.choose(f);
        return f;
    }

    /** Saves the project as name, starts another, then opens the saved one until it is loaded. */
    static void saveAndReopen(String name) {
        File f = saveAs(name);
        // The save is done when the file exists and nothing is left unsaved.
        Gui.waitFor(() -> f.isFile() && !SyteTo.dirty);
        // Switching projects first makes the reopened values come from the file.
        Gui.newProject("Other", 8, 2);
        Gui.click("open_p");
        Gui.choose(f);
        // The name label carries a leading space.
        Gui.waitFor(() -> dmxcommpanel.getprname().equals(" " + name));
    }

    @Test
    void newProjectIsEmptyWithItsMenusEnabled() {
        Gui.newProject("Hall", 24, 8);
        // A new project has one cell per channel and no sliders.
        assertEquals(24, Gui.edt(() -> SyteTo.chpanel.getComponentCount()));
        assertEquals(0, Gui.edt(() -> SyteTo.sliderp.getComponentCount()));
        for (int i = 0; i < 24; i++) {
            // Names default to the channel number counted from 1, and value and state are checked
            // together.
            assertEquals("" + (i + 1), SyteTo.getchannelname(i));
            assertEquals(0, SyteTo.getchannelvalue(i) + SyteTo.getchannelstate(i));
        }
        // Scene names default to their number counted from 1, keyed by the index as a string.
        assertEquals("8", SyteTo.scenetable.get("7"));
        assertFalse(SyteTo.scenetable.is_scene_active(0));
        assertTrue(Gui.edt(ProjectTest::projectMenusEnabled));
        assertEquals(" Hall", dmxcommpanel.getprname());
    }

    @Test
    void newProjectFromTemplateOffersAndLoadsTheShippedTemplate() throws Exception {
        Gui.newProject("Small", 8, 2);
        Gui.edt(() -> SyteTo.Menubar.chszsetEnabled(false));
        Gui.click("new_tp");
        JOptionPane p = Gui.pane();
        // The template list must offer only basic.
        assertArrayEquals(new Object[] {"basic"}, p.getSelectionValues());
        Gui.answer("basic");
        // Loading it gives 32 channels and 16 scenes, 16 sequences and a dimmpm of 6.
        Gui.waitFor(() -> SyteTo.chcount == 32 && SyteTo.scenetable.getSize() == 16);
        assertEquals("16", SyteTo.scenetable.get("15"));
        assertEquals(16, SyteTo.seqdialog.seqsize());
        assertEquals(6, SyteTo.dimmpm);
        assertTrue(Gui.edt(ProjectTest::projectMenusEnabled));

        // a template without scenes still loads its channels
        File empty = new File(DMXFiles.userdir, "templates/noscenes.tpl");
        // A template with a system element and one named channel but no scene data.
        Files.writeString(empty.toPath(), "<Collection><system numchannels=\"12\"/><Panel>"
                + "<ch id=\"0\" val=\"0\" state=\"1\">Lamp</ch></Panel></Collection>");
        try {
            Gui.click("new_tp");
            Gui.answer("noscenes");
            Gui.waitFor(() -> SyteTo.chcount == 12);
            assertEquals("Lamp", SyteTo.getchannelname(0));
            assertEquals(0, SyteTo.scenetable.getSize());
            // and such a project opens as any other
            saveAndReopen("NoScenes.dmx");
            assertEquals(12, SyteTo.chcount);
        } finally {
            // Deleting the template leaves basic as the only choice for later runs.
            empty.delete();
        }
    }

    @Test
    void savedProjectComesBackOnOpenAndReopen() throws Exception {
        Gui.newProject("Stage", 16, 4);
        // Sets a channel, a scene name, a two-step sequence, break_time and switches so that each
        // must survive the save.
        Gui.edt(() -> {
            SyteTo.setchannelname(2, "Spot");
            SyteTo.setchannelvalue(2, 200);
            SyteTo.setchannelstate(2, 1);
            SyteTo.scenetable.put(1, "Bright");
            Dmxcontrolpanel.sceneList.setSelectedIndex(0);
            SyteTo.seqdialog.putseq(0, 0, 5);
            SyteTo.seqdialog.putseq(0, 255, 0);
            SyteTo.break_time = 120;
            SyteTo.switches[0] = 2;
            SyteTo.switches[1] = 3;
        });
        Gui.click("sc_save");
        // sc_save copies channel 2 into scene 0, which is selected.
        Gui.waitFor(() -> SyteTo.scenetable.getscenevalue(0, 2) == 200);
        File f = saveAs("Stage.dmx");
        Gui.waitFor(() -> f.isFile() && !SyteTo.dirty);
        // Save-as makes the file the current project and adds its name to the end of the recent
        // list.
        assertEquals(f.getAbsolutePath(), SyteTo.projectfile);
        assertEquals("Stage.dmx", DMXFiles.pr_names.get(DMXFiles.pr_names.size() - 1));

        // saving as the same file asks first; no leaves it as it was
        String before = Files.readString(f.toPath());
        Gui.edt(() -> SyteTo.setchannelname(3, "Wash"));
        // Channel 3 is renamed and the same file chosen again; answering no to the overwrite
        // prompt must leave the file byte for byte as before.
        saveAs("Stage.dmx");
        assertTrue(Gui.pane().getMessage().toString().contains("Overwrite"));
        Gui.answer(JOptionPane.NO_OPTION);
        assertEquals(before, Files.readString(f.toPath()));

        Gui.newProject("Other", 8, 2);
        // Values that differ from the saved ones, so reading them back proves they were loaded.
        Gui.edt(() -> {
            SyteTo.break_time = 90;
            SyteTo.switches[0] = 5;
            SyteTo.switches[1] = 6;
        });
        Gui.click("open_p");
        Gui.choose(f);
        Gui.waitFor(() -> SyteTo.chcount == 16);
        assertEquals("Spot", SyteTo.getchannelname(2));
        assertEquals(200, SyteTo.getchannelvalue(2));
        assertEquals(1, SyteTo.getchannelstate(2));
        // Wash was never saved, so channel 3 keeps its default name.
        assertEquals("4", SyteTo.getchannelname(3));
        assertEquals("Bright", SyteTo.scenetable.get("1"));
        assertEquals(120, SyteTo.break_time);
        assertArrayEquals(new int[] {2, 3}, SyteTo.switches);
        JComboBox<?> seqs = Gui.edt(() -> Gui.all(SyteTo.seqdialog, JComboBox.class, c -> true).get(0));
        Gui.edt(() -> seqs.setSelectedIndex(0));
        assertEquals("1", Gui.edt(() -> SyteTo.seqdialog.table.getValueAt(0, 2)));
        assertEquals(5, Gui.edt(() -> SyteTo.seqdialog.table.getValueAt(0, 3)));
        assertEquals(" Stage.dmx", dmxcommpanel.getprname());

        Gui.newProject("Other", 8, 2);
        // Opens from the recent list, whose item commands are open_f; followed by the file name.
        Gui.click("open_f;Stage.dmx");
        Gui.waitFor(() -> SyteTo.chcount == 16);
        assertEquals("Spot", SyteTo.getchannelname(2));
        // Compared in canonical form, as the path taken from the recent list may be written
        // differently.
        assertEquals(f.getAbsolutePath(), new File(SyteTo.projectfile).getCanonicalPath());
        Gui.edt(() -> SyteTo.setchannelname(3, "Wash"));
        // A plain save writes to the opened file without a chooser.
        Gui.click("save_p");
        Gui.waitFor(() -> !SyteTo.dirty);
        assertTrue(Files.readString(f.toPath()).contains("Wash"));

        // a save that cannot write the file leaves the changes marked unsaved
        f.delete();
        // A directory in the file's place makes the write fail.
        f.mkdir();
        Gui.click("save_p");
        // No wait is needed: the click was queued on the event thread before this check, so it has
        // already run.
        assertTrue(Gui.edt(() -> SyteTo.dirty));
        f.delete();
    }

    @Test
    void namesWrittenWithEntitiesComeBackWhole() {
        Gui.newProject("Entities", 8, 2);
        Gui.edt(() -> {
            // Names with & and < must be escaped when written and restored whole when read.
            SyteTo.setchannelname(1, "Salt & Pepper");
            SyteTo.grouptable.put(1, "R&D <front>");
            SyteTo.setchannelgroup(1, 1);
            SyteTo.scenetable.put(0, "Day & Night");
            SyteTo.seqdialog.putseq(0, 0, 5);
            SyteTo.seqdialog.putseq(0, 255, 0);
        });
        saveAndReopen("Entities.dmx");
        assertEquals("Salt & Pepper", SyteTo.getchannelname(1));
        assertEquals("R&D <front>", SyteTo.grouptable.get(1));
        assertEquals("Day & Night", SyteTo.scenetable.get("0"));
        JComboBox<?> seqs = Gui.edt(() -> Gui.all(SyteTo.seqdialog, JComboBox.class, c -> true).get(0));
        Gui.edt(() -> seqs.setSelectedIndex(0));
        assertEquals(2, Gui.edt(SyteTo.seqdialog.table::getRowCount));
        // The sequence step shows the scene's name, so the reloaded name reaches the sequence
        // table.
        assertEquals("Day & Night", Gui.edt(() -> SyteTo.seqdialog.table.getValueAt(0, 2)));
    }

    @Test
    void projectFileSkipsDefaultChannelsAndKeepsSliderOrderAndGroups() throws Exception {
        Gui.newProject("Order", 8, 2);
        // Sliders are added for 5 then 1, and moving 1 left puts it first; channel 3 gets a name
        // and channel 4 a group.
        Gui.edt(() -> {
            Dmxsliderpanel.addslider(5);
            Dmxsliderpanel.addslider(1);
            Dmxsliderpanel.slidermovel(1);
            SyteTo.setchannelname(3, "Fog");
            SyteTo.grouptable.put(1, "Front");
            SyteTo.setchannelgroup(4, 1);
        });
        File f = saveAs("Order.dmx");
        Gui.waitFor(() -> f.isFile() && !SyteTo.dirty);
        String xml = Files.readString(f.toPath());
        // Only channels that differ from a new project are written, so just 3 and 4 appear, and
        // sliders are written in panel order.
        assertEquals(List.of("3", "4"), ids(xml, "ch"));
        assertEquals(List.of("1", "5"), ids(xml, "slider"));

        Gui.newProject("Other", 8, 2);
        Gui.click("open_p");
        Gui.choose(f);
        // Reopening rebuilds the sliders in the saved order.
        Gui.waitFor(() -> SyteTo.sliderp.getComponentCount() == 2);
        assertEquals(Dmxsliderpanel.dmxtable.get(1), SyteTo.sliderp.getComponent(0));
        assertEquals(Dmxsliderpanel.dmxtable.get(5), SyteTo.sliderp.getComponent(1));
        assertEquals("Front", SyteTo.grouptable.get(1));
        assertEquals(1, SyteTo.getchannelgroup(4));
        assertEquals("Fog", SyteTo.getchannelname(3));
    }

    @Test
    void openedProjectResetsGroupColourAndSendingOfChannelsItLacks() {
        Gui.newProject("Plain", 10, 2);
        File f = saveAs("Plain.dmx");
        Gui.waitFor(() -> f.isFile() && !SyteTo.dirty);
        Gui.newProject("Other", 8, 2);
        // Group, colour and sending are set on channel 2 of the current project; opening a file
        // that holds nothing for channel 2 must reset all three.
        Gui.edt(() -> {
            SyteTo.grouptable.put(1, "Front");
            SyteTo.setchannelgroup(2, 1);
            dmxchannelpane.dmxchsetcolor(2, 3);
            dmxchannelpane.dmxchsetsending(2, true);
        });
        Gui.click("open_p");
        Gui.choose(f);
        Gui.waitFor(() -> SyteTo.chcount == 10);
        assertEquals(0, SyteTo.getchannelgroup(2));
        assertEquals(0, dmxchannelpane.dmxchgetcolor(2));
        assertFalse(dmxchannelpane.dmxchgetsending(2));
    }

    static List<String> ids(String xml, String element) {
        List<String> ids = new ArrayList<>();
        // Collects the digits of each id attribute that directly follows the element name, in
        // document order.
        Matcher m = Pattern.compile("<" + element + " id=\"(\\d+)\"").matcher(xml);
        while (m.find()) {
            ids.add(m.group(1));
        }
        return ids;
    }

    @Test
    void recentListMovesAReopenedNameToTheEndKeepsNineAndSkipsGoneFiles() throws Exception {
        File dir = new File(DMXFiles.orguserdir);
        // Eleven empty files are added to the recent list in order, then p5 once more.
        for (int i = 0; i < 11; i++) {
            File f = new File(dir, "p" + i + ".dmx");
            f.createNewFile();
            DMXFiles.new_file(f.getPath());
        }
        DMXFiles.new_file(new File(dir, "p5.dmx").getPath());
        // Re-adding p5 moves it to the end, and only the last nine names are kept, so p0 and p1
        // fall out.
        assertEquals(List.of("p2.dmx", "p3.dmx", "p4.dmx", "p6.dmx", "p7.dmx", "p8.dmx", "p9.dmx", "p10.dmx", "p5.dmx"),
                DMXFiles.pr_names);

        // With p3 gone and both lists cleared, building a new menu must skip the missing file.
        new File(dir, "p3.dmx").delete();
        JMenu menu = DMXFiles.filesmenu;
        JMenu fresh = new JMenu();
        DMXFiles.pr_names.clear();
        DMXFiles.pr_dirs.clear();
        DMXFiles.make_menu(fresh);
        // filesmenu is pointed back at the window's menu before update_menu runs.
        DMXFiles.filesmenu = menu;
        DMXFiles.update_menu();
        // Eight items remain, and the first is p5, the name added last.
        assertEquals(8, fresh.getItemCount());
        assertFalse(DMXFiles.pr_names.contains("p3.dmx"));
        assertEquals("open_f;p5.dmx", fresh.getItem(0).getActionCommand());
    }
}

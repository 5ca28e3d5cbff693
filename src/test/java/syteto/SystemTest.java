/*
 * Drives the running app through settings, language change, about, HTML and XML export, and exit.
 * Commands are clicked by name through Gui, and results are read back from static SyteTo fields or
 * from written files. All tests share one GUI started in BeforeAll, and most build their own
 * project with Gui.newProject. exportProject, export and read are helpers shared by the two export
 * tests. The language test rewrites words.txt in appdir and then copies the English words back.
 */
package syteto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SystemTest {

    @BeforeAll
    static void start() throws Exception {
        Gui.start();
    }

    /**
     * Clicks the settings command and returns the first dialog of that type that Gui.find sees.
     */
    static dmxsettingsdialog openSettings() {
        Gui.click("settings");
        return Gui.find(dmxsettingsdialog.class, x -> true);
    }

    @Test
    void settingsTabsKeepTheirValues() {
        Gui.newProject("Settings", 8, 2);
        dmxsettingsdialog d = openSettings();
        Gui.edt(() -> {
            d.settings.autodimm_cb.setSelected(false);
            d.settings.dimm_pm_cb.setSelectedIndex(3);
            d.settings.stages_combo.setSelectedIndex(0);
            d.settings.offset_field.setText("2/5");
            d.timings.break_time_spinner.setValue(150);
            d.timings.minchangeover_spinner.setValue(1.5);
            d.grpsettings.cb3.setSelected(true);
        });
        Gui.click(d, "close");
        Gui.waitFor(() -> !d.isShowing());
        // Expected values, checked after the dialog closes: the unchecked box gives autodimm 0,
        // and index 3 gives dimmpm 3. Stage index 0 gives two-level ga_stage 0, so "2/5" is (2 <<
        // 11) + 5 = 4101. The break time stays 150, 1.5 becomes minchangeover 15 in tenths, and
        // cb3 gives group_set 1.
        assertArrayEquals(new int[] {0, 3, 0, (2 << 11) + 5, 150, 15, 1},
                new int[] {SyteTo.autodimm, SyteTo.dimmpm, SyteTo.ga_stage, SyteTo.ga_offset, SyteTo.break_time,
                    SyteTo.minchangeover, SyteTo.group_set});
        // Reopening must show the stored values again: the offset in its two-level text, and 15
        // tenths back as 1.5.
        openSettings();
        assertEquals("2/5", Gui.edt(() -> d.settings.offset_field.getText()));
        assertEquals(1.5, Gui.edt(() -> (Double) d.timings.minchangeover_spinner.getValue()), 1e-9);
        assertTrue(Gui.edt(() -> d.grpsettings.cb3.isSelected()));
        Gui.click(d, "close");
        Gui.waitFor(() -> !d.isShowing());
    }

    @Test
    void choosingAnotherLanguageCopiesItsWordsAndExits() throws Exception {
        dmxsettingsdialog d = openSettings();
        // The list is sorted so the folder order of the languages does not matter; exactly English
        // and Second are expected.
        assertEquals(List.of("English", "Second"), Gui.edt(() -> {
            List<String> l = new java.util.ArrayList<>();
            for (int i = 0; i < d.settings.languagecb.getItemCount(); i++) {
                l.add((String) d.settings.languagecb.getItemAt(i));
            }
            l.sort(null);
            return l;
        }));
        Gui.edt(() -> d.settings.languagecb.setSelectedItem("Second"));
        int exits = Gui.exits;
        Gui.click(d, "close");
        // Closing after a language change asks close_appl, and YES must add exactly one exit.
        assertEquals(Dmxtranslator.get("close_appl"), Gui.pane().getMessage());
        Gui.answer(JOptionPane.YES_OPTION);
        Gui.waitFor(() -> Gui.exits == exits + 1);
        Path words = new File(DMXFiles.appdir, "languages/words.txt").toPath();
        assertEquals("current_language=Second\n", Files.readString(words));
        // The English words are copied back so the other tests, which expect English texts, still
        // pass.
        Files.copy(new File("languages/English/words.txt").toPath(), words, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        Gui.edt(() -> d.setVisible(false));
    }

    @Test
    void aboutShowsTheAboutText() {
        Gui.click("about");
        dmxaboutdialog d = Gui.find(dmxaboutdialog.class, x -> true);
        // The labels' texts are joined with ";" in component order, so the ABOUT text must match
        // that joined form.
        String text = Gui.edt(() -> Gui.all(d, JLabel.class, x -> true).stream().map(JLabel::getText)
                .collect(Collectors.joining(";")));
        assertEquals(Dmxtranslator.get("ABOUT"), text);
        Gui.click(d, "Ok");
        Gui.waitFor(() -> !d.isShowing());
    }

    /** Eight channels: the fourth renamed, the sixth only in scene 2. */
    static void exportProject() {
        Gui.newProject("Export", 8, 2);
        Gui.edt(() -> {
            SyteTo.setchannelname(3, "Spot");
            SyteTo.setchannelvalue(5, 10);
            SyteTo.setchannelstate(5, 1);
            // Scene index 1 is scene 2. Saving stores channel index 5 (value 10, state 1) into it,
            // and the wait ends once that scene is active.
            Dmxcontrolpanel.sceneList.setSelectedIndex(1);
        });
        Gui.click("sc_save");
        Gui.waitFor(() -> SyteTo.scenetable.is_scene_active(1));
    }

    /** The export written with switches 2:3, once its last line is there. */
    static String export(String command, String name, String last) throws Exception {
        // Answers the switch prompt with "2:3" and picks the file in exportsdir. It then polls
        // until the closing marker appears, so a half-written file is never returned.
        File f = new File(DMXFiles.exportsdir, name);
        Gui.click(command);
        Gui.answer("2:3");
        Gui.choose(f);
        Gui.waitFor(() -> read(f).contains(last));
        return read(f);
    }

    static String read(File f) {
        try {
            // A file not yet written reads as empty, so the poll in export keeps waiting instead
            // of failing.
            return f.isFile() ? Files.readString(f.toPath()) : "";
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    void htmlListIsWrittenAndHandedToRundll32() throws Exception {
        exportProject();
        String html = export("make_html", "page.html", "class=\"SCLINK\"");
        // switches 2:3 start at 2/3/0; each section continues the numbering, skipped channels included
        assertTrue(html.contains("<h3>Start address 2/3/0</h3>"));
        // Each section takes eight addresses, one per channel: values at 2/3/0 to 7, switches at 8
        // to 15 and dimming at 16 to 23, so channel 4 sits at 3, 11 and 19. The two scenes then
        // take 24 and 25 for recall and 26 and 27 for dimming.
        assertTrue(html.contains("<tr><th>1</th><th></th><th>2/3/0</th><th>5.001</th>"));
        assertTrue(html.contains("<tr><th>4</th><th>Spot</th><th>2/3/3</th><th>5.001</th>"));
        assertTrue(html.contains("<tr><th>6</th><th></th><th>2/3/5</th><th>5.001</th>"));
        assertTrue(!html.contains("<tr><th>2</th>") && !html.contains("<tr><th>7</th>"));
        assertTrue(html.contains("<tr><th>.....</th>"));
        assertTrue(html.contains("<tr><th>4</th><th>Spot</th><th>2/3/11</th><th>1.001</th>"));
        assertTrue(html.contains("<tr><th>4</th><th>Spot</th><th>2/3/19</th><th>3.007</th>"));
        assertTrue(html.contains("<tr><th>Recall Scene 2</th><th>2/3/25</th><th>1.001</th></tr>"));
        assertTrue(html.contains("<tr><th>Dim Scene 2</th><th>2/3/27</th><th>3.007</th></tr>"));
        assertTrue(html.contains("<th>2/3/30</th><th>5.010</th>"));
        Path opened = new File(Gui.HOME, "opened.txt").toPath();
        Gui.waitFor(() -> opened.toFile().isFile());
        assertEquals("file://" + new File(DMXFiles.exportsdir, "page.html").getAbsolutePath() + "\n", Files.readString(opened));
    }

    @Test
    void xmlExportIsWrittenWithOneAddressPerSlot() throws Exception {
        exportProject();
        String xml = export("make_xml", "export.xml", "</GroupAddress-Export>");
        String[] want = {
            "Name=\"Spot\" Address=\"2/3/3\" DPTs=\"DPST-5-1\"",
            "Name=\"Spot\" Address=\"2/3/11\" DPTs=\"DPST-1-1\"",
            "Name=\"Spot\" Address=\"2/3/19\" DPTs=\"DPST-3-7\"",
            "Name=\"Scene2\" Address=\"2/3/25\" DPTs=\"DPST-1-1\"",
            "Name=\"Group2\" Address=\"2/3/27\" DPTs=\"DPST-3-7\"",
            "Name=\"All ON/OFF\" Address=\"2/3/28\"",
            "Name=\"Start/Stop Sequence\" Address=\"2/3/30\""};
        for (String w : want) {
            assertTrue(xml.contains(w), w);
        }
        // Splitting on the element's opening tag yields one piece more than there are elements, so
        // this counts exactly eight GroupAddress entries.
        assertEquals(8, xml.split("<GroupAddress ").length - 1);
    }

    @Test
    void exportsRefuseBadSwitchValuesAndStartAddressZero() {
        Gui.newProject("Refused", 8, 2);
        for (String command : new String[] {"make_html", "make_xml"}) {
            // "2:16", a non-number and a missing colon must each give BadSwitchValue for both
            // export commands.
            for (String bad : new String[] {"2:16", "x:1", "2"}) {
                Gui.click(command);
                Gui.answer(bad);
                assertEquals(Dmxtranslator.get("BadSwitchValue"), Gui.message(), command + " " + bad);
            }
            // No answer is given here, so with use_switch at 0 the command must report
            // BadStartAddress directly; use_switch is set back to 1 for the next command.
            Gui.edt(() -> SyteTo.use_switch = 0);
            Gui.click(command);
            assertEquals(Dmxtranslator.get("BadStartAddress"), Gui.message());
            Gui.edt(() -> SyteTo.use_switch = 1);
        }
    }

    @Test
    void exitAsksFirstWhenThereAreUnsavedChanges() {
        int exits = Gui.exits;
        // With dirty cleared, the first exit must happen without a question.
        Gui.edt(() -> SyteTo.dirty = false);
        Gui.click("p_exit");
        Gui.waitFor(() -> Gui.exits == exits + 1);
        Gui.click("p_exit");
        assertEquals(Dmxtranslator.get("changes_lost"), Gui.pane().getMessage());
        // NO must not count an exit: the final wait for two exits only passes if the YES that
        // follows adds the second one.
        Gui.answer(JOptionPane.NO_OPTION);
        Gui.click("p_exit");
        Gui.answer(JOptionPane.YES_OPTION);
        Gui.waitFor(() -> Gui.exits == exits + 2);
    }
}

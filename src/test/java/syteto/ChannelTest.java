/*
 * Drives channel cells, sliders, name tables, group panels and scenes through their menus and
 * dialogs, then checks the program's static state through SyteTo, Dmxsliderpanel and
 * dmxchannelpane. Every test but the colour-panel one first starts a fresh project with
 * Gui.newProject, so channel indexes start from zero in a known layout. Gui.click posts the click
 * to run later on the event thread, so most clicks are followed by Gui.waitFor or Gui.answer
 * instead of a direct assertion. Steps done through Gui.edt have finished when it returns, so
 * their results are asserted at once.
 */
package syteto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JDialog;
import javax.swing.JSlider;
import javax.swing.JTable;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ChannelTest {

    @BeforeAll
    static void start() throws Exception {
        // Gui.start returns at once when the program is already running, so all test classes share
        // one program window.
        Gui.start();
    }

    static void doubleClick(dmxchannelpane.chp cell) {
        // Sends a press with a click count of 2 straight to the cell inside Gui.edt, so the cell's
        // handler has run before this returns and callers may assert without waiting.
        Gui.edt(() -> cell.dispatchEvent(new MouseEvent(cell, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK,
                5, 5, 2, false, MouseEvent.BUTTON1)));
    }

    /** The table of the showing dialog, opened with this command. */
    static JTable table(String command, JDialog d) {
        // The command opens the dialog later on the event thread, so the dialog must be showing
        // before the search; the first JTable in its component tree is returned.
        Gui.click(command);
        Gui.waitFor(d::isShowing);
        return Gui.edt(() -> Gui.all(d, JTable.class, t -> true).get(0));
    }

    static void close(JDialog d) {
        // Closing goes through the dialog's own button so its close handling runs, and the wait
        // keeps a later test from finding the dialog still up.
        Gui.click(d, "close");
        Gui.waitFor(() -> !d.isShowing());
    }

    @Test
    void cellMenuSetsStateSendingSliderValueNameColourAndGroup() {
        Gui.newProject("Cells", 16, 4);
        // A group must exist under key 1 before the cell's group menu can be answered with its
        // name.
        Gui.edt(() -> SyteTo.grouptable.put(1, "Front"));
        dmxchannelpane.chp cell = SyteTo.chpanel.dmxchgetchp(4);
        // The toggle takes state 0 to 1, and the menu item's text then offers the reverse.
        Gui.click(cell, "chtoggleen");
        Gui.waitFor(() -> SyteTo.getchannelstate(4) == 1);
        assertEquals("Disable", cell.mienable.getText());
        Gui.click(cell, "togglesending");
        Gui.waitFor(() -> dmxchannelpane.dmxchgetsending(4));
        Gui.click(cell, "newslider");
        // The new slider is enabled because its channel was just enabled.
        Gui.waitFor(() -> Dmxsliderpanel.exists(4));
        assertTrue(Dmxsliderpanel.dmxtable.get(4).isEnabled());
        Gui.click(cell, "chsetval");
        // The answer is a percent: 50 is expected as 127, half of 255 with the fraction dropped,
        // on both the slider and the channel.
        Gui.answer("50");
        Gui.waitFor(() -> Dmxsliderpanel.getslidervalue(4) == 127);
        assertEquals(127, SyteTo.getchannelvalue(4));
        Gui.click(cell, "rename");
        Gui.answer("Spot");
        Gui.waitFor(() -> "Spot".equals(SyteTo.getchannelname(4)));
        assertEquals("Spot", Dmxsliderpanel.getslidername(4));
        Gui.click(cell, "setcolor");
        Gui.answer("Blue");
        // The colour menu stores an index; this test expects 3 for Blue, and the group test
        // expects 5 for Warm White.
        Gui.waitFor(() -> dmxchannelpane.dmxchgetcolor(4) == 3);
        Gui.click(cell, "setgroup");
        Gui.answer("Front");
        Gui.waitFor(() -> SyteTo.getchannelgroup(4) == 1);
        Gui.click(cell, "chtoggleen");
        Gui.waitFor(() -> SyteTo.getchannelstate(4) == 0);
        // Switching the channel off again also disables its slider.
        assertFalse(Dmxsliderpanel.dmxtable.get(4).isEnabled());

        // a percent above 100 sets full, and text that is no number changes nothing
        dmxchannelpane.chp other = SyteTo.chpanel.dmxchgetchp(8);
        Gui.click(other, "chtoggleen");
        Gui.click(other, "chsetval");
        Gui.answer("150");
        // Waiting for any change rather than for 255 lets a wrong value fail on the assertion
        // below instead of by time-out; 150 percent is expected to clamp to full.
        Gui.waitFor(() -> SyteTo.getchannelvalue(8) != 0);
        assertEquals(255, SyteTo.getchannelvalue(8));
        List<Throwable> thrown = new CopyOnWriteArrayList<>();
        // Exceptions thrown on the event thread while the bad text is handled reach the default
        // handler and are collected here.
        Thread.setDefaultUncaughtExceptionHandler((t, x) -> thrown.add(x));
        try {
            Gui.click(other, "chsetval");
            Gui.answer("lots");
            // An empty task queued after the answer runs only once the answer's handling is done,
            // so any exception it threw is collected before the handler is removed.
            Gui.edt(() -> {});
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(null);
        }
        assertEquals(List.of(), thrown);
        assertEquals(255, SyteTo.getchannelvalue(8));

        // a double click makes an enabled slider, and on a channel with one toggles the channel
        doubleClick(SyteTo.chpanel.dmxchgetchp(6));
        // No wait is needed because doubleClick dispatches synchronously.
        assertTrue(Dmxsliderpanel.exists(6));
        assertEquals(1, SyteTo.getchannelstate(6));
        // With a slider now present, the same gesture toggles the channel from 1 back to 0 instead
        // of making another slider.
        doubleClick(SyteTo.chpanel.dmxchgetchp(6));
        assertEquals(0, SyteTo.getchannelstate(6));
    }

    @Test
    void sliderShowsItsValueInTheCellAndItsMenuMovesRenamesSetsAndRemoves() {
        Gui.newProject("Sliders", 16, 4);
        Gui.click(SyteTo.chpanel.dmxchgetchp(1), "newslider");
        Gui.click(SyteTo.chpanel.dmxchgetchp(2), "newslider");
        Gui.waitFor(() -> SyteTo.sliderp.getComponentCount() == 2);
        dmxslider s = Dmxsliderpanel.dmxtable.get(1);
        // Slider menu commands carry the channel number before the colon.
        Gui.click(s, "1:checked");
        Gui.waitFor(() -> SyteTo.getchannelstate(1) == 1);
        JSlider js = Gui.edt(() -> Gui.all(s, JSlider.class, x -> true).get(0));
        // Setting the JSlider on the event thread updates the channel value before Gui.edt
        // returns, so the value is checked without waiting.
        Gui.edt(() -> js.setValue(128));
        assertEquals(128, SyteTo.getchannelvalue(1));
        Gui.click(s, "1:right");
        // Moving right puts the slider of channel 1 after the one of channel 2, and moving left
        // brings it back to the front.
        Gui.waitFor(() -> SyteTo.sliderp.getComponent(1) == s);
        Gui.click(s, "1:left");
        Gui.waitFor(() -> SyteTo.sliderp.getComponent(0) == s);
        Gui.click(s, "rename");
        Gui.answer("Dimmer");
        Gui.waitFor(() -> "Dimmer".equals(s.gettext()));
        // Renaming from the slider renames the channel too.
        assertEquals("Dimmer", SyteTo.getchannelname(1));
        Gui.click(s, "chsetval");
        Gui.answer("100");
        Gui.waitFor(() -> SyteTo.getchannelvalue(1) == 255);
        assertEquals(255, s.getvalue());
        Gui.click(s, "1:remove");
        Gui.waitFor(() -> !Dmxsliderpanel.exists(1));
        assertEquals(1, SyteTo.sliderp.getComponentCount());
    }

    @Test
    void enableAllAndDisableAllSwitchEveryChannel() {
        Gui.newProject("All", 16, 4);
        Gui.click("ch_enall");
        // Only channel 0 is waited for; the loop then checks that the same action has reached all
        // 16.
        Gui.waitFor(() -> SyteTo.getchannelstate(0) == 1);
        for (int i = 0; i < 16; i++) {
            assertEquals(1, SyteTo.getchannelstate(i));
        }
        Gui.click("ch_disall");
        Gui.waitFor(() -> SyteTo.getchannelstate(0) == 0);
        for (int i = 0; i < 16; i++) {
            assertEquals(0, SyteTo.getchannelstate(i));
        }
    }

    @Test
    void channelNamesTableRenamesAndAnEmptyNameRestoresTheNumber() {
        Gui.newProject("Names", 16, 4);
        JTable t = table("ch_names", SyteTo.chdialog);
        assertEquals(16, Gui.edt(t::getRowCount));
        // Column 1 holds the name, and row 2 is channel index 2.
        Gui.edt(() -> t.setValueAt("Spot", 2, 1));
        assertEquals("Spot", SyteTo.getchannelname(2));
        Gui.edt(() -> t.setValueAt("", 2, 1));
        // An empty name falls back to the channel's number counted from 1, so index 2 shows 3.
        assertEquals("3", SyteTo.getchannelname(2));
        close(SyteTo.chdialog);
    }

    @Test
    void groupsAreAddedRenamedDeletedAndTheirPanelsShowTheMix() {
        Gui.newProject("Groups", 16, 4);
        JTable t = table("gr_names", SyteTo.gndialog);
        Gui.click(SyteTo.gndialog, "newgroup");
        Gui.click(SyteTo.gndialog, "newgroup");
        // A new project holds one group, so two additions make three.
        Gui.waitFor(() -> SyteTo.grouptable.size() == 3);
        Gui.edt(() -> t.setValueAt("Front", 1, 1));
        Gui.click(SyteTo.gndialog, "delgroup");
        Gui.waitFor(() -> SyteTo.grouptable.size() == 2);
        // After one deletion the group named Front at key 1 must remain, and one group panel is
        // shown.
        assertEquals("Front", SyteTo.grouptable.get(1));
        assertEquals(1, dmxcommpanel.grouppanel.grouppanels.size());
        close(SyteTo.gndialog);

        // Puts channels 0 and 1 in group Front with red on 0 and warm white on 1; answers are
        // handled in order, so waiting for the last colour covers all four.
        for (int ch = 0; ch < 2; ch++) {
            dmxchannelpane.chp cell = SyteTo.chpanel.dmxchgetchp(ch);
            Gui.click(cell, "setgroup");
            Gui.answer("Front");
            Gui.click(cell, "setcolor");
            Gui.answer(ch == 0 ? "Red" : "Warm White");
        }
        Gui.waitFor(() -> dmxchannelpane.dmxchgetcolor(1) == 5);
        // These values feed the group panel's background; red at 100 with warm white at 10 is
        // expected to give 255, 42, 42.
        Gui.edt(() -> {
            SyteTo.setchannelvalue(0, 100);
            SyteTo.setchannelvalue(1, 10);
        });
        assertEquals(new Color(255, 42, 42), dmxcommpanel.grouppanel.grouppanels.get(0).getBackground());
    }

    @Test
    void colourPanelMixesWhiteIntoColour() {
        // Built directly without a project; each set_color call takes an index and a level and
        // updates the background at once.
        dmxcolorpanel p = new dmxcolorpanel();
        p.set_color(4, 80);
        p.set_color(5, 120);
        // White levels 80 and 120 at indexes 4 and 5 are expected to give a grey of 120, and index
        // 2 alone at 30 to give 0, 30, 0.
        assertEquals(new Color(120, 120, 120), p.getBackground());
        p.set_color(4, 0);
        p.set_color(5, 0);
        p.set_color(2, 30);
        assertEquals(new Color(0, 30, 0), p.getBackground());
        p.set_color(1, 100);
        p.set_color(2, 0);
        p.set_color(4, 10);
        p.set_color(5, 10);
        assertEquals(new Color(255, 72, 72), p.getBackground());
    }

    @Test
    void sceneNamesTableRenamesScenes() {
        Gui.newProject("Scenes", 16, 4);
        JTable t = table("sc_names", SyteTo.scdialog);
        // Four scenes give four rows, and scene names are keyed by the index as a string.
        assertEquals(4, Gui.edt(t::getRowCount));
        Gui.edt(() -> t.setValueAt("Intro", 0, 1));
        assertEquals("Intro", SyteTo.scenetable.get("0"));
        close(SyteTo.scdialog);
    }

    @Test
    void sceneSaveStoresEnabledChannelsAndShowLoadsThemBack() {
        Gui.newProject("Show", 16, 4);
        // Only channel 1 is enabled; channel 2 gets a value but stays disabled.
        Gui.edt(() -> {
            SyteTo.setchannelvalue(1, 100);
            SyteTo.setchannelstate(1, 1);
            SyteTo.setchannelvalue(2, 50);
            Dmxcontrolpanel.sceneList.setSelectedIndex(2);
        });
        Gui.click("sc_save");
        Gui.waitFor(() -> SyteTo.scenetable.is_scene_active(2));
        // A saved scene keeps enabled channels' values and marks the rest -1, while a scene index
        // never saved reads 0.
        assertEquals(100, SyteTo.scenetable.getscenevalue(2, 1));
        assertEquals(-1, SyteTo.scenetable.getscenevalue(2, 2));
        assertEquals(0, SyteTo.scenetable.getscenevalue(9, 1));
        assertTrue(SyteTo.scenetable.is_channel_active(1));
        assertFalse(SyteTo.scenetable.is_channel_active(2));

        // Changes the live state so that showing the scene has something to undo.
        Gui.edt(() -> {
            SyteTo.setchannelvalue(1, 0);
            SyteTo.setchannelstate(1, 0);
            SyteTo.setchannelstate(2, 1);
        });
        Gui.click("sc_show");
        // Show restores channel 1's value and state and switches off channel 2, which the scene
        // does not hold; channel 2's value of 50 is left as it was.
        Gui.waitFor(() -> SyteTo.getchannelvalue(1) == 100);
        assertEquals(1, SyteTo.getchannelstate(1));
        assertEquals(0, SyteTo.getchannelstate(2));
        assertEquals(50, SyteTo.getchannelvalue(2));
    }
}

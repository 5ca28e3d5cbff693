/*
 * Checks the state right after start-up: English menu titles, the window title and the connect
 * button text. It also checks one channel component per chcount, three components in the slider
 * panel, a port combo sized to what DMXCOM.GetComPorts returns, and the scene list using
 * SyteTo.scenetable as its model. Further tests check the app folder built from two environment
 * variables, and that closing settings without changing the language causes no exit. The GUI is
 * started once for the whole class.
 */
package syteto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class StartTest {

    @BeforeAll
    static void start() throws Exception {
        Gui.start();
    }

    @Test
    void opensTheMainWindowInEnglish() {
        // Menu texts are read on the Swing event thread through Gui.edt, since Swing components
        // belong to that thread.
        String[] menus = Gui.edt(() -> {
            String[] m = new String[SyteTo.Menubar.getMenuCount()];
            for (int i = 0; i < m.length; i++) {
                m[i] = SyteTo.Menubar.getMenu(i).getText();
            }
            return m;
        });
        assertArrayEquals(new String[] {"File", "Channels", "Groups", "Scenes", "Sequences", "Sys"}, menus);
        assertEquals("DMX Gateway Configurator", SyteTo.window.getTitle());
        assertEquals("Connect", dmxcommpanel.connectb.getText());
        assertEquals(SyteTo.chcount, Gui.edt(() -> SyteTo.chpanel.getComponentCount()));
        assertEquals(3, Gui.edt(() -> SyteTo.sliderp.getComponentCount()));
        // The combo is compared against a live port query, so the check holds whatever ports the
        // machine has.
        String[] ports = DMXCOM.GetComPorts();
        assertEquals(ports.length, Gui.edt(() -> dmxcommpanel.com_combo.getItemCount()));
        assertEquals(Dmxcontrolpanel.sceneList.getModel(), SyteTo.scenetable);
    }

    @Test
    void theRegistryValueNamesTheAppFolder() {
        // appdir joins APPDATA and GlobalGroup with a backslash, and the languages folder must
        // already be copied into it.
        assertEquals(System.getenv("APPDATA") + "\\" + System.getenv("GlobalGroup"), DMXFiles.appdir);
        assertTrue(new File(DMXFiles.appdir, "languages/words.txt").isFile());
    }

    @Test
    void settingsListEnglishAndCloseWithoutAskingToChangeLanguage() {
        // The exit count is taken before the dialog is closed and compared after, so any exit
        // triggered by closing fails the test.
        int exits = Gui.exits;
        Gui.click("settings");
        dmxsettingsdialog d = Gui.find(dmxsettingsdialog.class, x -> true);
        assertEquals("English", Gui.edt(() -> d.settings.languagecb.getSelectedItem()));
        Gui.click(d, "close");
        Gui.waitFor(() -> !d.isShowing());
        assertEquals(exits, Gui.exits);
    }
}

/*
 * Runs each job that talks to the gateway against a fresh device process reached through its own
 * link file under the test home, and judges the result from the program's state and from that
 * process's log. device starts the process and waits until it is ready, connect picks its link in
 * the port list and presses Connect, and the after-each step disconnects and destroys the process
 * so the next test starts unlinked. Long jobs are judged finished when the expected line is in the
 * log and the window cursor is back to the default.
 */
package syteto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Cursor;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JSlider;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The jobs that talk to the gateway, each against a new stand-in device (stubs/gateway). */
class GatewayTest {
    /**
     * Rises with each device so every test gets a new link name and log file.
     */
    static int count = 0;
    File link;
    File log;
    Process gateway;

    /** Starts a device behind a new port; with a command, that runs behind it instead. */
    Process device(String command) throws IOException {
        link = new File(Gui.HOME, "ttyGW" + count++);
        log = new File(Gui.HOME, link.getName() + ".log");
        // With no command the script under stubs/gateway starts the device and learns the link
        // path from GATEWAY_LINK; otherwise socat creates a raw pseudo-terminal at the link and
        // runs the command behind it.
        ProcessBuilder pb = command == null ? new ProcessBuilder("stubs/gateway/start")
                : new ProcessBuilder("socat", "pty,raw,echo=0,link=" + link, "SYSTEM:" + command);
        pb.environment().put("GATEWAY_LINK", link.getPath());
        // Standard error joins standard output in the log, which gatewayLog reads.
        Process p = pb.redirectErrorStream(true).redirectOutput(log).start();
        // The script reports readiness in its log; for socat the link file appearing is the sign.
        Gui.waitFor(() -> command == null ? gatewayLog().contains("gateway ready") : link.exists());
        return p;
    }

    String gatewayLog() {
        try {
            // Returns an empty string until the log exists, so polling before the device writes
            // anything is not an error.
            return log.exists() ? Files.readString(log.toPath()) : "";
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** Picks the port in the port list and presses Connect. */
    void connect() {
        Gui.edt(() -> {
            // The link is not in the port list, so it is added before being selected.
            dmxcommpanel.com_combo.addItem(link.getPath());
            dmxcommpanel.com_combo.setSelectedItem(link.getPath());
        });
        Gui.click("gw_connect");
        // Connecting turns the button's action command into gw_disconnect, which connected checks.
        Gui.waitFor(this::connected);
    }

    boolean connected() {
        return "gw_disconnect".equals(dmxcommpanel.connectb.getActionCommand());
    }

    void connectToDevice() throws IOException {
        gateway = device(null);
        // Resetting the physical address first makes the wait below prove it was read on this
        // connection rather than left over from an earlier test.
        Gui.edt(() -> SyteTo.gw_phys = -1);
        connect();
        Gui.waitFor(() -> SyteTo.gw_phys == 4353);
    }

    boolean idle() {
        // Long jobs show a non-default cursor while they run.
        return SyteTo.window.getCursor().getType() == Cursor.DEFAULT_CURSOR;
    }

    @BeforeEach
    void start() throws Exception {
        // Runs before each test, but Gui.start returns early once the program is up.
        Gui.start();
    }

    @AfterEach
    void stop() {
        // Disconnects only while still linked, since some tests drop the link themselves.
        if (connected()) {
            Gui.click("gw_disconnect");
            Gui.waitFor(() -> !connected());
        }
        if (gateway != null) {
            gateway.destroy();
        }
    }

    @Test
    void connectProbesTheVersionAndReadsThePhysicalAddress() throws Exception {
        // Disabling the firmware item first makes the later wait show that connecting enabled it.
        Gui.edt(() -> SyteTo.Menubar.setfirmwareEnabled(false));
        connectToDevice();
        assertEquals("Version: 1.12", SyteTo.gw_version);
        JMenuItem firmware = Gui.edt(() -> Gui.all(SyteTo.window, JMenuItem.class, x -> "firmware".equals(x.getActionCommand())).get(0));
        Gui.waitFor(firmware::isEnabled);
        assertEquals("connected", Gui.edt(() -> dmxcommpanel.label.getText()));
        assertTrue(Gui.edt(() -> dmxcommpanel.sendallb.isEnabled()));
        // sent lines as they are, received ones after a tab (a reply keeps the LF that ended the one before)
        String traffic = Files.readString(new File(DMXFiles.appdir, "logfile.txt").toPath());
        assertTrue(Pattern.compile("(?m)^version$").matcher(traffic).find(), traffic);
        assertTrue(Pattern.compile("\t\\s*Version: 1\\.12").matcher(traffic).find(), traffic);
        assertTrue(Pattern.compile("\t\\s*PHYSICALADDRESS: 4353").matcher(traffic).find(), traffic);
    }

    @Test
    void noAnswerShowsAMessageAndDisconnects() throws Exception {
        // cat swallows all input and never replies.
        gateway = device("cat >/dev/null");
        connect();
        // Gui.message also closes the message, after which the program must have dropped the link.
        assertEquals(Dmxtranslator.get("no_arcus_gateway"), Gui.message());
        Gui.waitFor(() -> !connected());
        assertEquals("disconnected", Gui.edt(() -> dmxcommpanel.label.getText()));
    }

    @Test
    void sceneWrittenFromTheSlidersIsReadBackAndStored() throws Exception {
        Gui.newProject("Write", 512, 4);
        connectToDevice();
        // Makes sliders for channels 0, 5 and 7 and enables only 0 and 5, so channel 7 has a value
        // but is left out of the scene.
        for (int ch : new int[] {0, 5, 7}) {
            Gui.click(SyteTo.chpanel.dmxchgetchp(ch), "newslider");
            Gui.waitFor(() -> Dmxsliderpanel.exists(ch));
        }
        Gui.edt(() -> {
            SyteTo.setchannelstate(0, 1);
            SyteTo.setchannelstate(5, 1);
            Gui.all(Dmxsliderpanel.dmxtable.get(0), JSlider.class, x -> true).get(0).setValue(10);
            Gui.all(Dmxsliderpanel.dmxtable.get(5), JSlider.class, x -> true).get(0).setValue(200);
            Gui.all(Dmxsliderpanel.dmxtable.get(7), JSlider.class, x -> true).get(0).setValue(99);
            Dmxcontrolpanel.sceneList.setSelectedIndex(2);
        });
        // Waits until the log shows channel 7's value 99, so slider changes have reached the
        // device before the write starts.
        Gui.waitFor(() -> gatewayLog().contains("< 99 7 0 chput"));
        Gui.click("sc_write");
        Gui.waitFor(() -> gatewayLog().contains("scene 2 stored") && idle());

        // Clears the live state so the values read back below must come from the device.
        Gui.click("ch_disall");
        Gui.edt(() -> {
            SyteTo.setchannelvalue(5, 0);
            Gui.all(SyteTo.window, JCheckBoxMenuItem.class, x -> true).get(0).setSelected(true);
        });
        Gui.click("sc_save");
        // Saving with every channel disabled leaves scene 2 inactive locally, so the read must
        // make it active again.
        Gui.waitFor(() -> !SyteTo.scenetable.is_scene_active(2));
        // Enabled now, channel 7 must be switched off by the read because the scene was stored
        // with only channels 0 and 5.
        Gui.edt(() -> SyteTo.setchannelstate(7, 1));
        Gui.click("sc_read");
        Gui.waitFor(() -> SyteTo.scenetable.is_scene_active(2) && idle());
        assertEquals(200, SyteTo.getchannelvalue(5));
        assertEquals(1, SyteTo.getchannelstate(5));
        assertEquals(0, SyteTo.getchannelstate(7));
        assertEquals(10, SyteTo.scenetable.getscenevalue(2, 0));
        assertEquals(200, SyteTo.scenetable.getscenevalue(2, 5));
        assertEquals(-1, SyteTo.scenetable.getscenevalue(2, 7));
    }

    @Test
    void readAllFillsTheSceneTable() throws Exception {
        Gui.newProject("ReadAll", 512, 4);
        connectToDevice();
        // Scene 1 gets channel 1 at 10 and scene 3 gets channel 3 at 30; each is saved, shown and
        // written before the next.
        for (int scn : new int[] {1, 3}) {
            Gui.click("ch_disall");
            Gui.edt(() -> {
                SyteTo.setchannelvalue(scn, 10 * scn);
                SyteTo.setchannelstate(scn, 1);
                Dmxcontrolpanel.sceneList.setSelectedIndex(scn);
            });
            Gui.click("sc_save");
            Gui.click("sc_show");
            Gui.click("sc_write");
            Gui.waitFor(() -> gatewayLog().contains("scene " + scn + " stored") && idle());
        }
        // A new project with the same name empties the local scene table, so what is found
        // afterwards came from the device.
        Gui.newProject("ReadAll", 512, 4);
        Gui.click("sc_readall");
        // This logged command marks the end of the read, but the values may still be landing, so
        // the next line waits again.
        Gui.waitFor(() -> gatewayLog().contains("< forget scprint \"DONE\" type") && idle());
        Gui.waitFor(() -> SyteTo.scenetable.getscenevalue(3, 3) == 30);
        assertEquals(10, SyteTo.scenetable.getscenevalue(1, 1));
        // The channel of the other scene reads -1 in each scene.
        assertEquals(-1, SyteTo.scenetable.getscenevalue(1, 3));
        assertEquals(-1, SyteTo.scenetable.getscenevalue(3, 1));
    }

    @Test
    void sendAllUploadsSetupScenesSequencesAndSendMask() throws Exception {
        Gui.newProject("SendAll", 32, 8);
        connectToDevice();
        Gui.edt(() -> {
            SyteTo.setchannelvalue(4, 44);
            SyteTo.setchannelstate(4, 1);
            // Channel 9 is marked for sending, which the upload must pass on as 9 sendmask.
            dmxchannelpane.dmxchsetsending(9, true);
            Dmxcontrolpanel.sceneList.setSelectedIndex(6);
        });
        Gui.click("sc_save");
        List<Integer> progress = new CopyOnWriteArrayList<>();
        // Records every progress value so a midpoint can be checked after the fact.
        dmxcommpanel.pb.addChangeListener(e -> progress.add(dmxcommpanel.pb.getValue()));
        Gui.click("gw_sendall");
        // Send all asks for confirmation first.
        Gui.answer(JOptionPane.YES_OPTION);
        Gui.waitFor(() -> gatewayLog().contains("< \"DONE\" type") && idle());
        // The setup line, send mask and sequence save must all appear in the log, the progress bar
        // must have shown 75 on the way, and it must return to 0.
        assertTrue(gatewayLog().contains("setup [100, 10, 0, 100, 32, 0, 1, 6, 30, 1, 0, 3, 8]"));
        assertTrue(gatewayLog().contains("< 9 sendmask"));
        assertTrue(gatewayLog().contains("< 15 saveseq"));
        assertTrue(progress.contains(75), progress.toString());
        Gui.waitFor(() -> dmxcommpanel.pb.getValue() == 0);

        // the device now holds 32 channels a scene, so a scene reads back whole
        Gui.click("ch_disall");
        // Reading scene 6 back must restore channel 4's value and state and leave channel 5 off.
        Gui.edt(() -> Dmxcontrolpanel.sceneList.setSelectedIndex(6));
        Gui.click("sc_read");
        Gui.waitFor(() -> SyteTo.getchannelstate(4) == 1 && idle());
        assertEquals(44, SyteTo.getchannelvalue(4));
        assertEquals(0, SyteTo.getchannelstate(5));
    }

    @Test
    void sequenceWrittenIsReadBackAndPlayed() throws Exception {
        Gui.newProject("Sequences", 8, 4);
        connectToDevice();
        Gui.click("seq_show");
        Gui.waitFor(SyteTo.seqdialog::isShowing);
        JComboBox<?> seqs = Gui.edt(() -> Gui.all(SyteTo.seqdialog, JComboBox.class, c -> true).get(0));
        // Fills row 0 of sequence 0 as a scene step naming scene 2, with 5 and 3 in columns 3 and
        // 4.
        Gui.edt(() -> {
            seqs.setSelectedIndex(0);
            SyteTo.seqdialog.table.setValueAt(Dmxtranslator.get("seq_scene"), 0, 1);
            SyteTo.seqdialog.table.setValueAt("2", 0, 2);
            SyteTo.seqdialog.table.setValueAt(5, 0, 3);
            SyteTo.seqdialog.table.setValueAt(3, 0, 4);
        });
        Gui.click("seq_writeall");
        Gui.waitFor(() -> gatewayLog().contains("saveseq 15") && idle());
        // Both seq! lines must reach the device before the read-back.
        assertTrue(gatewayLog().contains("< 50 1 0 0 seq!") && gatewayLog().contains("< 30 254 0 1 seq!"));
        // Changing column 3 locally lets the read be seen restoring 5.
        Gui.edt(() -> SyteTo.seqdialog.table.setValueAt(9, 0, 3));
        Gui.click(SyteTo.seqdialog, "seq_read");
        Gui.waitFor(() -> Integer.valueOf(5).equals(SyteTo.seqdialog.table.getValueAt(0, 3)));
        assertEquals("2", Gui.edt(() -> SyteTo.seqdialog.table.getValueAt(0, 2)));
        assertEquals(3, Gui.edt(() -> SyteTo.seqdialog.table.getValueAt(0, 4)));
        // The read yields two rows.
        assertEquals(2, Gui.edt(SyteTo.seqdialog.table::getRowCount));
        Gui.click(SyteTo.seqdialog, "seq_play");
        Gui.waitFor(() -> gatewayLog().contains("sequence 1 playing"));
        Gui.click(SyteTo.seqdialog, "seq_stop");
        Gui.waitFor(() -> gatewayLog().contains("all sequences stopped"));
        Gui.click(SyteTo.seqdialog, "close");
        Gui.waitFor(() -> !SyteTo.seqdialog.isShowing());
    }

    @Test
    void setPhysicalAddressSendsAValidOneAndDropsTheLink() throws Exception {
        connectToDevice();
        Gui.click("set_phys");
        JOptionPane p = Gui.pane();
        // The dialog offers the address read on connect as 1.1.1.
        assertEquals("1.1.1", Gui.edt(p::getInitialSelectionValue));
        // 1.1.300 is refused with the BadAddress message and the link stays up.
        Gui.answer("1.1.300");
        assertEquals(Dmxtranslator.get("BadAddress"), Gui.message());
        assertTrue(connected());
        Gui.click("set_phys");
        // A valid address is sent and the program disconnects; after reconnecting it must read
        // back as 0x2304 for 2.3.4.
        Gui.answer("2.3.4");
        Gui.waitFor(() -> !connected());
        connect();
        Gui.waitFor(() -> SyteTo.gw_phys == 0x2304);
    }

    @Test
    void firmwareUploadSendsTheLinesWithoutCommentsAndDropsTheLink() throws Exception {
        // Builds a firmware file of a comment line, 30 word definitions w0 to w29 and a closing
        // comment.
        StringBuilder code = new StringBuilder("-- test firmware\n");
        for (int i = 0; i < 30; i++) {
            code.append(": w").append(i).append(" ").append(i).append(" drop ;\n");
        }
        // Written into the app folder's firmware directory, where the upload lists its choices.
        Files.writeString(new File(DMXFiles.appdir, "firmware/test.code").toPath(), code + "-- end\n");
        connectToDevice();
        List<Integer> progress = new CopyOnWriteArrayList<>();
        dmxcommpanel.pb.addChangeListener(e -> progress.add(dmxcommpanel.pb.getValue()));
        Gui.click("firmware");
        // The choice list must hold just the file's name without .code.
        assertEquals(List.of("test"), List.of(Gui.pane().getSelectionValues()));
        Gui.answer("test");
        // The upload ends with the link dropped; the last definition must arrive, no comment line
        // may reach the device, and progress must have passed 68.
        Gui.waitFor(() -> !connected());
        Gui.waitFor(() -> gatewayLog().contains("defined w29"));
        assertFalse(gatewayLog().contains("--"));
        assertTrue(progress.contains(68), progress.toString());
    }
}

/*
 * Manages the serial link to the DMX gateway. connect opens the named port, installs a listener
 * that builds incoming bytes into carriage-return-terminated lines, and sends a version probe
 * guarded by an 800 ms timer. Each complete line goes to do_receive, which logs it and dispatches
 * on its text to update the shared SyteTo state and widgets: busy cursor, progress bar, scenes,
 * channel values and states, sequences, gateway version and physical address. dmxsend writes
 * outgoing commands. Both directions pass through the SerLog logger, which connect opens and
 * disconnect closes.
 */
package syteto;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;

import java.awt.HeadlessException;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class DMXCOM {

    /**
     * The open port. Each connect replaces it, and disconnect or a failed open sets it to null.
     * The data listener reads through this field.
     */
    private SerialPort _port = null;
    /**
     * True only between a successful openPort and disconnect; dmxsend drops every command while it
     * is false.
     */
    private boolean opened = false;
    protected OutputStream out = null;
    protected InputStream in = null;
    protected BufferedReader reader = null;
    protected FileChannel inchannel = null;
    /**
     * Bytes received since the last carriage return. The data listener builds it up and resets it
     * after each complete line is handed on.
     */
    public String in_string = "";
    /**
     * Counts lines that no branch of do_receive recognizes. connect resets it, and once it passes
     * 20, further such lines are no longer shown in dialogs.
     */
    int comerror = 0;
    /**
     * Lists the system names of the serial ports jSerialComm currently sees, in its order; the
     * array is empty when none are found.
     */
    static String[] GetComPorts() {
        SerialPort[] comPorts = SerialPort.getCommPorts();
        String[] ports = new String[comPorts.length];
        for (int i = 0; i < comPorts.length; i++) {
            ports[i] = comPorts[i].getSystemPortName();
        }
        return ports;
    }

    private final SerLog logger = new SerLog();

    /**
     * Static, so a new connect cancels any probe timer still pending from an earlier one.
     */
    static Timer timer = null;

    public DMXCOM() {
    }

    /**
     * Opens the log, closes any port already open, then opens pname. On failure the port is closed
     * again and left null, so opened stays false and nothing is sent.
     */
    public void connect(String pname) {
        comerror = 0;
        logger.open();
        // port already opened
        if (_port != null) {
            _port.closePort();
        }
        _port = SerialPort.getCommPort(pname);
        opened = _port.openPort();
        if (opened) {
            out = _port.getOutputStream();
            show_connection(true);

            // Reads each byte singly and appends it to in_string. A carriage return (13) ends the
            // line, which is passed to do_receive with the CR still attached, and the buffer is
            // then cleared. Bytes are decoded with the platform default charset.
            _port.addDataListener(new SerialPortDataListener() {
                @Override
                public int getListeningEvents() {
                    return SerialPort.LISTENING_EVENT_DATA_AVAILABLE;
                }

                @Override
                public void serialEvent(SerialPortEvent event) {
                    if (event.getEventType() != SerialPort.LISTENING_EVENT_DATA_AVAILABLE) {
                        return;
                    }
                    while (_port.bytesAvailable() > 0) {
                        byte[] newData = new byte[1];
                        if (_port.readBytes(newData, 1) == 1) {
                            in_string = in_string + new String(newData);
                            if (newData[0] == 13) {
                                do_receive(in_string);
                                in_string = "";
                            }
                        }
                    }
                }
            });

            // Probes the gateway. If no line starting with "Version" arrives within 800 ms,
            // connect_timeout_task shows an error and disconnects. The timer is set first, so that
            // a fast answer finds it to cancel.
            if (timer != null) timer.cancel();
            timer = new Timer();
            timer.schedule(new connect_timeout_task(), 800);

            dmxsend("version\r");
        } else {
            _port.closePort();
            _port = null;
        }
    }

    /**
     * Runs on the timer thread 800 ms after connect unless a Version reply cancelled it first.
     * After the dialog closes, it tears the connection down and stops its own timer.
     */
    class connect_timeout_task extends TimerTask {

        public void run() {
            JOptionPane.showMessageDialog(SyteTo.window, Dmxtranslator.get("no_arcus_gateway"));
            disconnect();
            if (timer != null) timer.cancel();
        }

    }

    /**
     * Resets the UI to unconnected, closes the port and log, restores the normal cursor and sets
     * the progress bar to 0. With no port open, it only repeats the UI resets.
     */
    public void disconnect() {
        show_connection(false);
        opened = false;
        if (_port != null) {
            _port.closePort();
        }
        _port = null;
        logger.close();
        SyteTo.setbusy(false);
        SyteTo.dmxcp.setpb(0);
    }

    public void show_connection(boolean valid) {
        SyteTo.dmxcp.setconnected(valid);
        SyteTo.Menubar.setconnected(valid);
        SyteTo.seqdialog.setconnected(valid);
        SyteTo.cpanel.setconnected(valid);
    }

    /**
     * Handles one received line. The raw text is logged first, then the trimmed text is matched in
     * order against fixed replies and command prefixes, and anything unmatched is shown to the
     * user.
     */
    public void do_receive(String in_line) {
        logger.write(in_line, false);
        in_line = in_line.trim();
        if (in_line.equals("")) {
            return;
        }
        // DONE ends a long operation: the busy cursor goes off and the progress bar is set to -1.
        if (in_line.equals("DONE")) {
            SyteTo.setbusy(false);
            SyteTo.dmxcp.setpb(-1);
            return;
        }
        // Both store replies save the scene under the index selected in the scene list, as a
        // string key; only DONE_STORE also clears the busy cursor.
        if (in_line.equals("DONE_STORE")) {
            int id = SyteTo.cpanel.sceneList.getSelectedIndex();
            SyteTo.scenetable.putscene("" + id);
            SyteTo.setbusy(false);
            return;
        }
        if (in_line.equals("STORE")) {
            int id = SyteTo.cpanel.sceneList.getSelectedIndex();
            SyteTo.scenetable.putscene("" + id);
            return;
        }

        if (in_line.endsWith("unique.")) {
            return;
        }
        // A version reply ends the probe. Only versions starting "Version: 1." enable the firmware
        // menu and go on to request the gateway's physical address.
        if (in_line.startsWith("Version")) {
            SyteTo.setgwversion(in_line);
            timer.cancel();
            timer = null;

            if (in_line.startsWith("Version: 1.")) {
                SyteTo.Menubar.setfirmwareEnabled(true);

                dmxsend("knxgetphys\r");
                SyteTo.checkfirmware_ok();
            } else {
                SyteTo.Menubar.setfirmwareEnabled(false);
                JOptionPane.showMessageDialog(SyteTo.window, in_line + " not supported");
            }
            return;
        }
        // The remaining replies are a keyword followed by space-separated numbers, and one-word
        // lines are dropped here. Integer.parseInt throws NumberFormatException on any non-numeric
        // field.
        String[] arr = in_line.split(" ");
        if (arr.length < 2) {
            return;
        }
        if (in_line.startsWith("PHYSICALADDRESS:")) {
            int phys = Integer.parseInt(arr[1]);
            // Only a 16-bit value is kept; otherwise gw_phys keeps its previous value.
            if (phys >= 0 && phys < 0x10000) {
                SyteTo.gw_phys = phys;
            }
            return;
        }
        if (arr[0].equals("SCSET")) {
            int id = Integer.parseInt(arr[1]);
            SyteTo.cpanel.sceneList.setSelectedIndex(id);
            SyteTo.cpanel.sceneList.repaint();
            return;
        }
        if (arr[0].equals("PB")) {
            int val = Integer.parseInt(arr[1]);
            SyteTo.dmxcp.setpb(val);
            return;
        }
        // SC carries channel data from arr[2] on. While addr is below chcount, each int packs four
        // channel values, lowest byte first: 0x04030201 sets the next four channels to 1, 2, 3 and
        // 4. With chcount at 512, that takes 128 ints.
        if (arr[0].equals("SC")) {
            int addr = 0;
            int val;
            for (int cnt = 2; cnt < arr.length; cnt++) {
                val = Integer.parseInt(arr[cnt]);
                if (addr < SyteTo.chcount) {
                    SyteTo.setchannelvalue(addr++, val & 0xff);
                    SyteTo.setchannelvalue(addr++, (val >> 8) & 0xff);
                    SyteTo.setchannelvalue(addr++, (val >> 16) & 0xff);
                    SyteTo.setchannelvalue(addr++, (val >> 24) & 0xff);
                } else {
                    // After the values come state bitmaps, 32 channels per int. addrx grows by 4
                    // per int, so addrx * 8 steps by 32: the first bitmap covers channels 0 to 31
                    // and the next covers 32 to 63. A clear bit sets state 1 and a set bit sets
                    // state 0.
                    int addrx = addr - SyteTo.chcount;
                    if (addrx <= (SyteTo.chcount / 8)) {
                        addr = addr + 4;
                        for (int i = 0; i < 32; i++) {
                            SyteTo.setchannelstate((addrx * 8 + i), ((val & (1 << i)) == 0) ? 1 : 0);
                        }
                    }
                }
            }
            return;
        }
        // SEQ nr clears sequence nr, then fills it from the words that follow; with no words it
        // stores one entry with action 255 and time 0.
        if (arr[0].equals("SEQ")) {
            if (arr.length < 2) {
                return;
            }
            int nr = Integer.parseInt(arr[1]);
            SyteTo.seqdialog.clearsequence(nr);
            if (arr.length < 3) {
                // is empty
                SyteTo.seqdialog.putseq(nr, 255, 0);
                SyteTo.seqdialog.table.revalidate();
                return;
            }
            // Each int holds two steps, low half then high half, and in each half the low byte is
            // the time and the high byte is the action. A time byte t becomes (t*t+5)/10, so t=10
            // gives 10 and t=3 gives 1. An action of 255, or one from 64 to 191, ends the
            // sequence.
            for (int i = 2; i < arr.length; i++) {
                int n = Integer.parseInt(arr[i]);
                int time = n & 0xff;
                int action = (n >> 8) & 0xff;
                time = ((time * time) + 5) / 10;
                SyteTo.seqdialog.putseq(nr, action, time);
                // check for final 
                if ((action == 0xff) || ((action > 63) && (action < 192))) {
                    break;
                }
                time = (n >> 16) & 0xff;
                action = (n >> 24) & 0xff;
                time = ((time * time) + 5) / 10;
                SyteTo.seqdialog.putseq(nr, action, time);
                // check for final 
                if ((action == 0xff) || ((action > 63) && (action < 192))) {
                    break;
                }
            }
            SyteTo.seqdialog.table.revalidate();
            return;
        }
        // Lines whose second word is xsetecho are dropped without a dialog.
        if (arr[1].equalsIgnoreCase("xsetecho")) {
            return;
        }
        // The post-increment lets lines through while the count is 0 to 20, so at most 21 dialogs
        // appear per connection.
        if (comerror++ > 20) {
            return;
        }
        // The line is copied into a final variable for the lambda. The dialog is queued on the
        // Swing event thread because this method is called from the serial listener's thread.
        final String text = in_line;
        Runnable r = () -> {
            try {
                JOptionPane.showMessageDialog(SyteTo.window, text);
            } catch (HeadlessException e) {
            }
        };
        SwingUtilities.invokeLater(r);
    }

    /**
     * Encodes str with the platform default charset, writes it and flushes. It does nothing unless
     * the port is open, and a write error disconnects. Callers supply the line ending, such as the
     * "\r" on the commands in this class.
     */
    public void dmxsend(String str) {

        if (!opened) {
            return;
        }
        logger.write(str, true);
        byte[] charline = str.getBytes();
        try {
            out.write(charline);
            out.flush();
        } catch (IOException ex) {
            ex.printStackTrace(System.out);
            disconnect();
        }

    }

}

package syteto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** Drives the program as a user does: one program, started once, for all tests. */
final class Gui {
    static final File HOME = new File(System.getenv("TEST_HOME"));
    /** Exits that the program tried on the event thread; they are stopped. */
    static volatile int exits = 0;

    static synchronized void start() throws Exception {
        if (SyteTo.window != null) {
            return;
        }
        // a new user's folders, laid out by ./start; JAVA=true keeps it from starting a second program
        new ProcessBuilder("rm", "-rf", HOME.getPath()).start().waitFor();
        ProcessBuilder pb = new ProcessBuilder("./start").inheritIO();
        pb.environment().put("JAVA", "true");
        assertEquals(0, pb.start().waitFor());
        // a second language for the settings to offer
        File second = new File(System.getenv("APPDATA") + "\\" + System.getenv("GlobalGroup"), "languages/Second");
        second.mkdirs();
        Files.writeString(new File(second, "words.txt").toPath(), "current_language=Second\n");
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission p) {
            }

            @Override
            public void checkExit(int status) {
                if (SwingUtilities.isEventDispatchThread()) {
                    exits++;
                    throw new SecurityException("exit " + status);
                }
            }
        });
        SyteTo.main(new String[0]);
        waitFor(() -> SyteTo.window.isShowing());
    }

    static <T> T edt(Callable<T> c) {
        AtomicReference<T> ret = new AtomicReference<>();
        try {
            SwingUtilities.invokeAndWait(() -> {
                try {
                    ret.set(c.call());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return ret.get();
    }

    static void edt(Runnable r) {
        edt(() -> {
            r.run();
            return null;
        });
    }

    static void waitFor(BooleanSupplier s) {
        long end = System.currentTimeMillis() + 15000;
        while (!edt(s::getAsBoolean)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static <T extends Component> List<T> all(Component root, Class<T> type, Predicate<T> p) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root) && p.test(type.cast(root))) {
            found.add(type.cast(root));
        }
        Component[] kids = root instanceof JMenu ? ((JMenu) root).getMenuComponents()
                : root instanceof Container ? ((Container) root).getComponents() : new Component[0];
        for (Component k : kids) {
            found.addAll(all(k, type, p));
        }
        return found;
    }

    /** The first such component in the showing windows, waited for. */
    static <T extends Component> T find(Class<T> type, Predicate<T> p) {
        AtomicReference<T> ret = new AtomicReference<>();
        waitFor(() -> {
            for (Window w : Window.getWindows()) {
                List<T> l = w.isShowing() ? all(w, type, p) : List.of();
                if (!l.isEmpty()) {
                    ret.set(l.get(0));
                    return true;
                }
            }
            return false;
        });
        return ret.get();
    }

    /** Clicks the enabled button or menu item with this command, as the user does; it may open a dialog. */
    static void click(Component in, String command) {
        AbstractButton b = edt(() -> all(in, AbstractButton.class, x -> command.equals(x.getActionCommand())).get(0));
        SwingUtilities.invokeLater(b::doClick);
    }

    static void click(String command) {
        click(SyteTo.window, command);
    }

    /** The option pane that is showing now. */
    static JOptionPane pane() {
        return find(JOptionPane.class, x -> true);
    }

    /** Answers the showing option pane: typed text or a chosen item where it asks for one, else the button. */
    static void answer(Object value) {
        JOptionPane p = pane();
        edt(() -> {
            if (p.getWantsInput()) {
                p.setInputValue(value);
                p.setValue(JOptionPane.OK_OPTION);
            } else {
                p.setValue(value);
            }
        });
    }

    /** The text of the showing message, which is then closed. */
    static String message() {
        JOptionPane p = pane();
        String text = edt(() -> String.valueOf(p.getMessage()));
        answer(JOptionPane.OK_OPTION);
        return text;
    }

    /** Picks the file in the showing file chooser. */
    static void choose(File f) {
        JFileChooser fc = find(JFileChooser.class, x -> true);
        edt(() -> {
            fc.setSelectedFile(f);
            fc.approveSelection();
        });
    }

    /** File > New with these counts. */
    static void newProject(String name, int channels, int scenes) {
        edt(() -> dmxcommpanel.setprname(""));
        click("new_p");
        pane();
        edt(() -> {
            DMXNewProjectDialog.pr_name.setText(name);
            DMXNewProjectDialog.num_channels_spinner.setValue(channels);
            DMXNewProjectDialog.num_scenes_spinner.setValue(scenes);
        });
        answer(JOptionPane.OK_OPTION);
        waitFor(() -> dmxcommpanel.getprname().equals(" " + name));
        assertEquals(channels, SyteTo.chcount);
        assertEquals(scenes, SyteTo.scenetable.getSize());
    }
}

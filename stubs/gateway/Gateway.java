// Stand-in for the KNX/DMX gateway device (not part of the program): it reads the text lines that
// the program sends over the serial port on stdin and answers on stdout, keeping the device's state
// in memory. It runs behind a pseudo-terminal made by ./start beside this file.

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Gateway {

    static final int CHANNELS = 512, SCENES = 64, SEQUENCES = 16, STEPS = 256;
    /** Per scene: one value byte per channel, then the mask bits, eight channels to a byte. */
    static final int RECORD = CHANNELS + CHANNELS / 8;

    final byte[] scenes = new byte[SCENES * RECORD];
    final int[] live = new int[CHANNELS];
    final int[] setup = new int[13];
    final boolean[] sendmask = new boolean[CHANNELS];
    /** Per sequence and step: the time byte and the action; 0xFF ends a sequence. */
    final int[][] seqtime = new int[SEQUENCES][STEPS];
    final int[][] seqaction = new int[SEQUENCES][STEPS];
    final String version = env("GATEWAY_VERSION", "1.12");
    int phys = Integer.parseInt(env("GATEWAY_PHYS", "4353"));
    int playing = 0;

    final Deque<Object> stack = new ArrayDeque<>();
    final Map<String, List<String>> words = new HashMap<>();
    List<String> defining = null;
    String defname = null;
    StringBuilder out;
    final PrintStream log = System.err;

    Gateway() {
        setup[4] = CHANNELS;
        for (int[] a : seqaction) {
            Arrays.fill(a, 0xFF);
        }
    }

    static String env(String name, String def) {
        String v = System.getenv(name);
        return (v == null || v.isEmpty()) ? def : v;
    }

    public static void main(String[] args) throws IOException {
        Gateway gw = new Gateway();
        gw.log.println("gateway ready, version " + gw.version);
        InputStream in = System.in;
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) >= 0) {
            if (c == '\r' || c == '\n') {
                if (line.length() > 0) {
                    gw.line(line.toString());
                }
                line.setLength(0);
            } else {
                line.append((char) c);
            }
        }
    }

    /** Runs one line; its output ends with CR LF. A line it has no rule for answers nothing. */
    void line(String text) {
        log.println("< " + text);
        out = new StringBuilder();
        try {
            run(tokens(text));
        } catch (RuntimeException e) {
            log.println("  no rule (" + e + "), nothing answered");
            out.setLength(0);
            stack.clear();
            defining = null;
        }
        if (out.length() > 0) {
            if (out.charAt(out.length() - 1) != '\n') {
                out.append("\r\n");
            }
            System.out.print(out);
            System.out.flush();
            log.println("> " + out.toString().trim());
        }
    }

    /** Words split at blanks; a quoted text is one token, quotes kept. */
    static List<String> tokens(String text) {
        List<String> t = new ArrayList<>();
        int i = 0;
        while (i < text.length()) {
            if (text.charAt(i) == ' ' || text.charAt(i) == '\t') {
                i++;
                continue;
            }
            int end;
            if (text.charAt(i) == '"') {
                end = text.indexOf('"', i + 1) + 1;
                if (end == 0) {
                    throw new IllegalArgumentException("unclosed text");
                }
            } else {
                end = i;
                while (end < text.length() && text.charAt(end) != ' ' && text.charAt(end) != '\t') {
                    end++;
                }
            }
            t.add(text.substring(i, end));
            i = end;
        }
        return t;
    }

    void run(List<String> t) {
        Deque<int[]> loops = new ArrayDeque<>(); // index, limit, position of "do"
        for (int pc = 0; pc < t.size(); pc++) {
            String w = t.get(pc);
            if (defining != null) {
                if (w.equals(";")) {
                    words.put(defname, defining);
                    log.println("  defined " + defname);
                    defining = null;
                } else {
                    defining.add(w);
                }
                continue;
            }
            switch (w) {
                case ":":
                    defname = t.get(++pc);
                    defining = new ArrayList<>();
                    break;
                case "forget":
                    words.remove(t.get(++pc));
                    log.println("  forgot " + t.get(pc));
                    break;
                case "do":
                    int start = pop();
                    loops.push(new int[] {start, pop(), pc});
                    break;
                case "loop":
                case "+loop":
                    int[] l = loops.peek();
                    l[0] += w.equals("loop") ? 1 : pop();
                    if (l[0] < l[1]) {
                        pc = l[2];
                    } else {
                        loops.pop();
                    }
                    break;
                case "i":
                    stack.push(loops.peek()[0]);
                    break;
                default:
                    word(w);
            }
        }
    }

    int pop() {
        return (Integer) stack.pop();
    }

    int channels() {
        return Math.min(setup[4], CHANNELS);
    }

    void setmask(int scn, int ch, boolean masked) {
        int at = scn * RECORD + channels() + ch / 8;
        if (masked) {
            scenes[at] |= 1 << (ch % 8);
        } else {
            scenes[at] &= ~(1 << (ch % 8));
        }
    }

    void word(String w) {
        if (words.containsKey(w)) {
            run(words.get(w));
            return;
        }
        if (w.startsWith("\"")) {
            stack.push(w.substring(1, w.length() - 1));
            return;
        }
        if (w.matches("-?\\d+")) {
            stack.push(Integer.parseInt(w));
            return;
        }
        int a, b, ch, scn, seq;
        switch (w) {
            case "type":
                out.append((String) stack.pop());
                break;
            case ".":
                out.append(pop()).append(' ');
                break;
            case "cr":
                out.append("\r\n");
                break;
            case "dup":
                stack.push(stack.peek());
                break;
            case "drop":
                stack.pop();
                break;
            case "over":
                b = pop();
                a = pop();
                stack.push(a);
                stack.push(b);
                stack.push(a);
                break;
            case "scenes": // ( offset scene -- address )
                scn = pop();
                stack.push(scn * RECORD + pop());
                break;
            case "@": // the int at the address, low byte first
                a = pop();
                stack.push((scenes[a] & 0xFF) | (scenes[a + 1] & 0xFF) << 8 | (scenes[a + 2] & 0xFF) << 16 | scenes[a + 3] << 24);
                break;
            case "version":
                out.append("Version: ").append(version);
                break;
            case "knxgetphys":
                out.append("PHYSICALADDRESS: ").append(phys);
                break;
            case "knxsetphys":
                phys = pop();
                log.println("  physical address " + phys);
                break;
            case "chput": // ( value channel universe -- )
                pop();
                ch = pop();
                live[ch] = pop();
                break;
            case "mask":
            case "unmask":
                scn = pop();
                setmask(scn, pop(), w.equals("mask"));
                break;
            case "maskall":
                scn = pop();
                for (ch = 0; ch < channels(); ch++) {
                    setmask(scn, ch, true);
                }
                break;
            case "scput":
                scn = pop();
                for (ch = 0; ch < channels(); ch++) {
                    scenes[scn * RECORD + ch] = (byte) live[ch];
                }
                log.println("  scene " + scn + " stored");
                break;
            case "savemask":
            case "saveseq":
                log.println("  " + w + " " + pop());
                break;
            case "putmultiple": // ( v1 .. vn n block -- )
                pop();
                for (a = pop() - 1; a >= 0; a--) {
                    setup[a] = pop();
                }
                log.println("  setup " + Arrays.toString(setup));
                break;
            case "sendunmaskall":
                Arrays.fill(sendmask, false);
                break;
            case "sendmask":
                sendmask[pop()] = true;
                break;
            case "savesendmask":
                log.println("  send mask saved");
                break;
            case "seq!": // ( time action sequence step -- )
                b = pop();
                seq = pop();
                seqaction[seq][b] = pop();
                seqtime[seq][b] = timebyte(pop());
                break;
            case "seq?":
                seq = pop();
                out.append("SEQ ").append(seq);
                for (b = 0; b < STEPS; b += 2) {
                    out.append(' ').append(seqtime[seq][b] | seqaction[seq][b] << 8 | seqtime[seq][b + 1] << 16 | seqaction[seq][b + 1] << 24);
                    if (ends(seqaction[seq][b]) || ends(seqaction[seq][b + 1])) {
                        break;
                    }
                }
                break;
            case "start_seq":
                playing = pop();
                log.println(playing == 0 ? "  all sequences stopped" : "  sequence " + playing + " playing");
                break;
            default:
                throw new IllegalArgumentException("unknown word " + w);
        }
    }

    static boolean ends(int action) {
        return action == 0xFF || (action > 63 && action < 192);
    }

    /** The byte b whose time (b*b+5)/10, as the program reads it back, is nearest to time/10. */
    static int timebyte(int time) {
        int best = 0;
        for (int b = 1; b < 256; b++) {
            if (Math.abs((b * b + 5) / 10 * 10 - time) < Math.abs((best * best + 5) / 10 * 10 - time)) {
                best = b;
            }
        }
        return best;
    }
}

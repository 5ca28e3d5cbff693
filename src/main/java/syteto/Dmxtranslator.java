/*
 * Loads key=value lines from a CP1250-encoded file into a static map, and get looks keys up,
 * printing the key and returning it unchanged when absent. The map is created by the constructor,
 * so one instance must exist before get is called; building another replaces the map.
 */
package syteto;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;

public class Dmxtranslator {
    private static HashMap<String, String> hashtable;

    public Dmxtranslator(String deffile) {
        hashtable = new HashMap<>();
        try (FileInputStream fis = new FileInputStream(deffile);
             BufferedReader br = new BufferedReader(new InputStreamReader(fis, "CP1250"))) {
            String record;
            while ((record = br.readLine()) != null) {
                // Lines with no '=' or with more than one are skipped, for example "a=b=c" splits
                // into three parts.
                String[] recsplit = record.split("=");
                if (recsplit.length == 2) {
                    hashtable.put(recsplit[0], recsplit[1]);
                }
            }
        } catch (IOException e) {
            System.out.println("Language file error in : " + deffile);
            e.printStackTrace(System.out);
        }
    }

    public static String get(String s) {
        if (hashtable.containsKey(s)) {
            return hashtable.get(s);
        }
        // A missing key is printed to standard output and returned as is.
        System.out.println(s);
        return s;
    }

}

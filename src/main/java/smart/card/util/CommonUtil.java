package smart.card.util;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;

/**
 * Shared by SmartCard and SmartCard1: the logging switch, the string checks, and the native
 * libraries that SmartCard1 loads.
 */
public class CommonUtil {

    /**
     * Only the exact value "0" silences loginfo; any other value turns logging on.
     */
    public static String logSwitch = "0";

    /**
     * The native libraries, loaded in this order. The helper library must stay last, since
     * SmartCard1 takes its handle from the last entry.
     */
    public static final List<String> libList = Arrays.asList("Crypt32", "ncrypt", "uChange");

    /**
     * isErr only adds a prefix. Both kinds of message go to standard out.
     */
    public static void loginfo(boolean isErr, Object obj) {
        // Comparing from the literal means a null logSwitch does not throw here and turns logging
        // on.
        if ("0".equals(logSwitch)) {
            return;
        }
        if (isErr)
            System.out.println("Error: " + obj);
        else
            System.out.println(obj);
    }

    public static boolean isEmpty(String str) {
        return null == str || str.isEmpty();
    }

    /**
     * Drops every Character.isWhitespace char, inside the text as well; '\0' is not one.
     */
    public static String deleteWhitespace(String str) {
        // Null and "" come back unchanged, so null stays null.
        if (isEmpty(str)) return str;
        StringBuilder sb = new StringBuilder(str.length());
        for (char c : str.toCharArray()) {
            if (!Character.isWhitespace(c)) sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Copies each libList library that the classpath holds into one folder and adds that folder to
     * jna.library.path and java.library.path. Failures are only logged.
     */
    public static void loadJarLib() {
        try {
            File dir = new File(System.getProperty("java.io.tmpdir"), "smart-card-lib");
            // The result of mkdirs is ignored; if the folder cannot be made, the copy throws and
            // the outer catch logs it.
            dir.mkdirs();
            for (String lib : libList) {
                String fileName = System.mapLibraryName(lib);
                // A library the classpath lacks is skipped without a log line, and the folder is
                // still added to both paths.
                try (InputStream in = CommonUtil.class.getResourceAsStream("/" + fileName)) {
                    if (null != in) {
                        // Overwrites copies from an earlier run, so the files always come from
                        // this classpath.
                        Files.copy(in, new File(dir, fileName).toPath(), StandardCopyOption.REPLACE_EXISTING);
                        loginfo(false, "loadJarLib copied " + fileName + " to " + dir);
                    }
                }
            }
            for (String key : new String[]{"jna.library.path", "java.library.path"}) {
                String path = System.getProperty(key);
                // Appended, so directories already on the path come before this folder.
                System.setProperty(key, isEmpty(path) ? dir.getPath() : path + File.pathSeparator + dir.getPath());
            }
        } catch (Exception e) {
            // Any failure skips the property loop, so neither path changes, even if some libraries
            // were already copied.
            loginfo(true, "loadJarLib err: " + e);
        }
    }
}

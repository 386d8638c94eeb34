import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build step: copies the classes of every AAR in the given folders (classes.jar and libs/*.jar)
 * into one output folder, since Maven puts no AAR on a class path.
 * Usage: java UnpackAars.java OUT_DIR AAR_DIR...
 * A path that two AARs both ship is kept from the AAR whose group owns it (androidx/** from an
 * androidx.* AAR, android/support/** from a com.android.support.* AAR).
 */
public class UnpackAars {
    public static void main(String[] args) throws Exception {
        Path out = Path.of(args[0]);
        Files.createDirectories(out);
        for (int i = 1; i < args.length; i++) {
            File[] aars = new File(args[i]).listFiles((d, n) -> n.endsWith(".aar"));
            if (aars == null) continue;
            for (File aar : aars) {
                try (ZipFile zip = new ZipFile(aar)) {
                    for (ZipEntry e : java.util.Collections.list(zip.entries())) {
                        String n = e.getName();
                        if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                            copyJar(zip.getInputStream(e), out, aar.getName());
                        }
                    }
                }
            }
        }
    }

    static void copyJar(InputStream jar, Path out, String aarName) throws Exception {
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(jar.readAllBytes()))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                String n = e.getName();
                if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF")) continue;
                Path target = out.resolve(n);
                boolean owner = (n.startsWith("androidx/") && aarName.startsWith("androidx."))
                        || (n.startsWith("android/support/") && aarName.startsWith("com.android.support."));
                if (!owner && Files.exists(target)) continue;
                Files.createDirectories(target.getParent());
                Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}

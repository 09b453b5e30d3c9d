/*
 * Explodes the AARs listed by the Maven build and links their resources with the project's. main
 * reads both lists, extracts each AAR once, and copies its classes on every run. It then passes
 * the extracted directories of the main AARs, and only those, to resources. resources compiles
 * each res directory and links them all in one aapt2 call. explode must run first, because
 * resources reads the res and AndroidManifest.xml that extraction leaves under TARGET/aars/.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Build step, run by Maven as `java Aar.java TARGET SRC_MAIN FRAMEWORK_RES`.
 * 1. Explodes the AARs named in TARGET/aars-main.txt and TARGET/aars-test.txt under TARGET/aars/,
 *    copying the classes of classes.jar and libs/*.jar into TARGET/classes (test ones into TARGET/test-classes).
 * 2. Compiles the project's and the AARs' resources with Debian's aapt2, links them into TARGET/res.apk,
 *    writes the R classes into TARGET/generated-sources/r and Robolectric's test_config.properties.
 */
public class Aar {
    public static void main(String[] args) throws Exception {
        // The three arguments are positional and all required; a missing one ends the run with an
        // ArrayIndexOutOfBoundsException.
        Path target = Paths.get(args[0]), srcMain = Paths.get(args[1]), framework = Paths.get(args[2]);
        Set<String> main = paths(target.resolve("aars-main.txt"));
        Set<String> test = paths(target.resolve("aars-test.txt"));
        // An AAR on both lists is handled only as a main one, so its classes go to TARGET/classes
        // alone.
        test.removeAll(main);
        List<Path> exploded = new ArrayList<>();
        for (String aar : main) exploded.add(explode(Paths.get(aar), target, target.resolve("classes")));
        for (String aar : test) explode(Paths.get(aar), target, target.resolve("test-classes"));
        resources(target, srcMain, framework, exploded);
    }

    static Set<String> paths(Path file) throws IOException {
        Set<String> out = new LinkedHashSet<>();
        if (!Files.exists(file)) return out;
        // Entries are split on the platform path separator, trimmed, and blank ones skipped; the
        // LinkedHashSet keeps their order and drops repeats, so "a.aar:b.aar:a.aar" gives [a.aar,
        // b.aar].
        for (String p : Files.readString(file).trim().split(File.pathSeparator)) if (!p.isBlank()) out.add(p.trim());
        return out;
    }

    static Path explode(Path aar, Path target, Path classes) throws IOException {
        // Only the file name counts, so core-1.9.0.aar extracts to aars/core-1.9.0, and two AARs
        // with the same file name share one directory.
        String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
        Path dir = target.resolve("aars").resolve(name);
        Path stamp = dir.resolve(".done");
        // The stamp is written only after unzip returns, so an extraction cut short is done again
        // on the next run.
        if (!Files.exists(stamp)) {
            unzip(Files.newInputStream(aar), dir, n -> true);
            Files.writeString(stamp, "");
        }
        List<Path> jars = new ArrayList<>();
        if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
        if (Files.isDirectory(dir.resolve("libs"))) {
            try (DirectoryStream<Path> libs = Files.newDirectoryStream(dir.resolve("libs"), "*.jar")) {
                for (Path j : libs) jars.add(j);
            }
        }
        // Classes are copied even when extraction was skipped, so they are in place when
        // TARGET/classes was emptied and aars/ kept; with REPLACE_EXISTING, a later jar's class
        // overwrites an earlier one of the same name.
        for (Path j : jars) unzip(Files.newInputStream(j), classes, n -> n.endsWith(".class") && !n.startsWith("META-INF/"));
        return dir;
    }

    interface Filter { boolean take(String name); }

    static void unzip(InputStream in, Path dir, Filter filter) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(in))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                if (e.isDirectory() || !filter.take(e.getName())) continue;
                // An entry whose normalized path leaves dir, such as "../x.class", is skipped.
                Path out = dir.resolve(e.getName()).normalize();
                if (!out.startsWith(dir)) continue;
                Files.createDirectories(out.getParent());
                Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void resources(Path target, Path srcMain, Path framework, List<Path> aars) throws Exception {
        Path aapt = target.resolve("aapt");
        Files.createDirectories(aapt);
        // Each compiled archive is appended below as "-R zip"; --auto-add-overlay lets those
        // overlays add resources as well as override them.
        List<String> link = new ArrayList<>(List.of("aapt2", "link", "-o", target.resolve("res.apk").toString(),
                "-I", framework.toString(), "--manifest", srcMain.resolve("AndroidManifest.xml").toString(),
                "--auto-add-overlay", "--java", target.resolve("generated-sources/r").toString()));
        // A TreeSet sorts the packages, so the --extra-packages argument is the same from run to
        // run.
        Set<String> packages = new TreeSet<>();
        Pattern pkg = Pattern.compile("package=\"([^\"]+)\"");
        for (Path dir : aars) {
            Path res = dir.resolve("res");
            // An AAR without resources adds neither a package nor an archive.
            if (!Files.isDirectory(res) || isEmpty(res)) continue;
            Matcher m = pkg.matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
            if (m.find()) packages.add(m.group(1));
            // androidx.core declares android:lStar (API 31), which the API 29 framework-res lacks:
            // an attr of its own, android_lStar, keeps the styleable field that core's code reads.
            Path values = res.resolve("values/values.xml");
            if (Files.exists(values)) {
                String xml = Files.readString(values);
                String fixed = xml.replace("<attr name=\"android:lStar\"/>", "<attr name=\"android_lStar\" format=\"float\"/>");
                // The file is written only when the replacement changed something; after the first
                // run the old attr is gone and nothing is rewritten.
                if (!fixed.equals(xml)) Files.writeString(values, fixed);
            }
            Path zip = aapt.resolve(dir.getFileName() + ".zip");
            // An AAR's compiled archive is reused once it exists, while the project's resources
            // are compiled again on every run.
            if (!Files.exists(zip)) run("aapt2", "compile", "--dir", res.toString(), "-o", zip.toString());
            link.add("-R");
            link.add(zip.toString());
        }
        Path res = srcMain.resolve("res");
        if (Files.isDirectory(res)) {
            Path zip = aapt.resolve("project.zip");
            Files.deleteIfExists(zip);
            run("aapt2", "compile", "--dir", res.toString(), "-o", zip.toString());
            // The project's archive comes last, and with overlay semantics the last conflicting
            // resource wins, so its resources override the AARs'.
            link.add("-R");
            link.add(zip.toString());
        }
        // The app's own package, also written below as android_custom_package, is dropped so that
        // only the AARs' packages are listed.
        packages.remove("com.ralronia.aegis");
        if (!packages.isEmpty()) {
            link.add("--extra-packages");
            // The packages are joined with ':', and aapt2 writes an R class into each of them.
            link.add(String.join(":", packages));
        }
        // run throws on a non-zero exit, so the config below is written only after a successful
        // link.
        run(link.toArray(new String[0]));
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        // The paths are absolute, so Robolectric finds them whatever the working directory.
        Files.writeString(config, "android_resource_apk=" + target.resolve("res.apk").toAbsolutePath() + "\n"
                + "android_merged_manifest=" + srcMain.resolve("AndroidManifest.xml").toAbsolutePath() + "\n"
                + "android_custom_package=com.ralronia.aegis\n");
    }

    static boolean isEmpty(Path dir) throws IOException {
        try (var s = Files.list(dir)) { return s.findAny().isEmpty(); }
    }

    static void run(String... cmd) throws Exception {
        // inheritIO shows aapt2's output in the build log, and waitFor blocks until the tool
        // exits.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("failed: " + String.join(" ", cmd));
    }
}

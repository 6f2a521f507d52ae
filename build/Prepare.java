// Build step (generate-sources): Maven has no AAR support, so this unpacks the AAR dependencies
// that maven-dependency-plugin copied to target/aar, rewrites the SmartRefreshLayout ones to
// androidx with jetifier, drops and fixes what Debian's aapt cannot read, runs aapt for R and
// resources.ap_, puts the libraries' classes into target/classes and writes Robolectric's config.
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.stream.*;
import java.util.zip.*;

public class Prepare {
    /**
     * All paths are relative to the working directory, so the step has to run from the folder that
     * holds target, src/main and the AAR copies.
     */
    static final Path T = Paths.get("target");

    public static void main(String[] args) throws Exception {
        // The base aapt command: -f overwrites old outputs, -m makes package folders under -J for
        // R.java, --no-crunch leaves PNGs as they are, and --auto-add-overlay lets the library res
        // folders added below bring resources the app's own src/main/res lacks.
        List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-crunch",
                "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res"));
        // A TreeSet drops repeated package names and keeps them sorted, so --extra-packages is the
        // same on every run.
        Set<String> packages = new TreeSet<>();
        File[] aars = T.resolve("aar").toFile().listFiles();
        // Sorting by file name fixes the order of the -S folders and of the unzips into
        // target/classes, where a later jar's class file replaces an earlier one of the same name.
        Arrays.sort(aars);
        for (File file : aars) {
            Path aar = file.toPath();
            String name = aar.getFileName().toString().replace(".aar", "");
            Path dir = T.resolve("aar-x").resolve(name);
            // An existing aar-x/<name> folder counts as done, so jetifier, unzip and fix run once
            // per AAR until target is cleaned, while the res and class steps below run every time.
            if (!Files.isDirectory(dir)) {
                if (name.startsWith("refresh-")) {
                    Path out = T.resolve("aar-x").resolve(name + ".aar");
                    Files.createDirectories(out.getParent());
                    Processor.Companion.createProcessor3(ConfigParser.INSTANCE.loadDefaultConfig(), false, false, false, false, false, null)
                            .transform(Set.of(new FileMapping(aar.toFile(), out.toFile())), true);
                    // From here the unzip reads the jetified copy at aar-x/<name>.aar, not the
                    // file in target/aar.
                    aar = out;
                }
                unzip(aar, dir);
                fix(dir.resolve("res"));
            }
            Path res = dir.resolve("res");
            // A missing or empty res folder is left out of aapt, and so is its package.
            if (Files.isDirectory(res) && res.toFile().list().length > 0) {
                command.addAll(List.of("-S", res.toString()));
                String manifest = Files.readString(dir.resolve("AndroidManifest.xml"));
                // The regex swaps the whole manifest for its first package="..." value; a manifest
                // without one is added whole.
                packages.add(manifest.replaceAll("(?s).*?package=\"([^\"]+)\".*", "$1"));
            }
            unzip(dir.resolve("classes.jar"), T.resolve("classes"));
            File[] libs = dir.resolve("libs").toFile().listFiles();
            // listFiles gives null when the AAR has no libs folder, which makes this loop empty.
            for (File jar : libs == null ? new File[0] : libs) unzip(jar.toPath(), T.resolve("classes"));
        }
        Path r = T.resolve("generated-sources/r");
        Files.createDirectories(r);
        // --extra-packages makes aapt also write an R class for each library package.
        command.addAll(List.of("-I", "/usr/share/android-framework-res/framework-res.apk", "-J", r.toString(),
                "--extra-packages", String.join(":", packages), "-F", T.resolve("resources.ap_").toString()));
        // A non-zero exit from aapt throws, so the Robolectric config below is not written.
        if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) throw new IllegalStateException("aapt failed");
        Path config = T.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        // The absolute path keeps the entry valid whatever folder the tests run from.
        Files.writeString(config, "android_resource_apk=" + T.resolve("resources.ap_").toAbsolutePath() + "\n");
    }

    static void unzip(Path zip, Path to) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                Path p = to.resolve(e.getName()).normalize();
                // Directory entries are skipped because createDirectories makes each file's
                // parents, and every jar's module-info.class is dropped.
                if (e.isDirectory() || e.getName().endsWith("module-info.class")) continue;
                Files.createDirectories(p.getParent());
                // REPLACE_EXISTING lets reruns and same-named entries from different jars
                // overwrite.
                Files.copy(in, p, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    // aapt links against API 29: res folders for API 31 and up go, and newer value forms are rewritten.
    static void fix(Path res) throws IOException {
        if (!Files.isDirectory(res)) return;
        File[] folders = res.toFile().listFiles();
        for (File folder : folders) {
            java.util.regex.Matcher v = java.util.regex.Pattern.compile("-v(\\d+)$").matcher(folder.getName());
            // The version qualifier must end the folder name: values-v31 is deleted,
            // values-night-v27 and drawable stay.
            if (v.find() && Integer.parseInt(v.group(1)) >= 31) {
                try (Stream<Path> s = Files.walk(folder.toPath())) {
                    // Reverse order deletes files before the folders that hold them, so each
                    // folder is empty when deleted.
                    s.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
                }
                continue;
            }
            for (File f : folder.listFiles()) {
                if (!f.getName().endsWith(".xml")) continue;
                // For example <id name="a"/> becomes <item type="id" name="a"/>, format is dropped
                // from android: attrs whichever side of name it stands on, and <dimen
                // name="w">50%</dimen> becomes <item name="w" type="dimen">50%</item>.
                String x = Files.readString(f.toPath()), y = x
                        .replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                        .replaceAll("<attr format=\"[^\"]*\" (name=\"android:)", "<attr $1")
                        .replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1")
                        .replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", "<item name=\"$1\" type=\"dimen\">$2</item>");
                // In layouts every @id/ reference turns into @+id/, so an id is created where it
                // is used.
                if (folder.getName().startsWith("layout")) y = y.replace("\"@id/", "\"@+id/");
                // Files are written only when a rewrite changed them.
                if (!x.equals(y)) Files.writeString(f.toPath(), y);
            }
        }
    }
}

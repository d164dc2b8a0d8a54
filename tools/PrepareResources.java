/*
 * Turns the AAR dependencies into extracted classes, an aapt-compiled resource package and R
 * classes that a plain Java build and Robolectric can use. main runs the steps in a fixed order:
 * read the AAR lists; unpack classes and copy res only when the lists differ from the stamp of the
 * last run; build the small "android" extra package; run aapt once; write each library's R class;
 * write the test config. The static base and target paths, set first in main, are read by every
 * helper that resolves files, and the R.txt written by aapt links the compile step to writeR.
 */
import java.io.*;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build step (run by Maven in generate-sources): makes the AAR dependencies usable by a plain Maven build.
 * 1. unpacks each AAR's classes.jar and libs/*.jar into classes/ of the build dir (test-only AARs into test-classes/);
 * 2. copies each AAR's res/ into aar-res/, rewritten to what Debian's aapt (v1) accepts;
 * 3. runs aapt on the app's res plus the libraries' res: resources.ap_, the app's R.java and R.txt;
 * 4. writes the R class of each AAR package (its R.txt symbols, the app's ids) into generated-sources/r;
 * 5. writes Robolectric's test_config.properties.
 * Arguments: project dir, build dir, framework-res.apk, android-all jar.
 */
public class PrepareResources {
    /**
     * Set at the start of main; aars, copyRes and androidExtra resolve their paths against target,
     * so main must set both before calling them.
     */
    static Path base, target;
    // material's resources are left out: the app uses none of them but four theme attrs (declared in res/values/attrs.xml)
    static final Set<String> NO_RES = Set.of("material");

    public static void main(String[] args) throws Exception {
        // Four arguments are required; fewer throw ArrayIndexOutOfBoundsException here or two
        // lines below.
        base = Paths.get(args[0]);
        target = Paths.get(args[1]);
        String frameworkRes = args[2], androidAll = args[3];
        List<Path> mainAars = aars("aars-main.txt"), testAars = aars("aars-test.txt");
        // An AAR listed for both main and test is kept only in the main list, so it is unpacked
        // once, into classes/.
        testAars.removeAll(mainAars);

        // The stamp is the two lists' toString forms joined by "|", e.g. "[a.aar]|[]"; any change
        // in paths or order makes it differ, and a match reuses classes/ and aar-res/ from an
        // earlier run.
        String stamp = mainAars + "|" + testAars;
        Path stampFile = target.resolve("aars.stamp");
        if (!Files.exists(stampFile) || !Files.readString(stampFile).equals(stamp)) {
            for (Path aar : mainAars) unpackClasses(aar, target.resolve("classes"));
            for (Path aar : testAars) unpackClasses(aar, target.resolve("test-classes"));
            // aar-res is wiped so a dropped library leaves no res behind; classes/ is not wiped,
            // so files from a removed AAR stay there.
            deleteTree(target.resolve("aar-res"));
            for (Path aar : mainAars) copyRes(aar);
            // Written only after every copy succeeds, so a failure part-way leaves the old stamp
            // or none and the next run repeats the work.
            Files.writeString(stampFile, stamp);
        }

        Path extra = androidExtra(androidAll);
        Path symbols = target.resolve("r-txt"), rDir = target.resolve("generated-sources/r");
        // R sources are rebuilt on every run; clearing the tree drops R classes of packages no
        // longer present.
        deleteTree(rDir);
        Files.createDirectories(symbols);
        Files.createDirectories(rDir);
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-S", base.resolve("src/main/res").toString()));
        List<Path> libs = new ArrayList<>();
        // Sorted so the order of -S options passed to aapt does not depend on directory listing
        // order.
        try (Stream<Path> s = Files.list(target.resolve("aar-res"))) { s.sorted().forEach(libs::add); }
        for (Path lib : libs) if (Files.isDirectory(lib.resolve("res"))) { cmd.add("-S"); cmd.add(lib.resolve("res").toString()); }
        cmd.addAll(List.of("-I", extra.toString(), "-I", frameworkRes,
                "-F", target.resolve("resources.ap_").toString(), "-m", "-J", rDir.toString(), "--output-text-symbols", symbols.toString()));
        run(cmd);

        // Keyed by type and name, so each library symbol can look up the value aapt gave it for
        // the app.
        Map<String, String> ids = new LinkedHashMap<>();
        for (String line : Files.readAllLines(symbols.resolve("R.txt"))) ids.put(key(line), line);
        for (Path lib : libs) {
            Path rtxt = lib.resolve("R.txt"), pkg = lib.resolve("package");
            if (!Files.exists(rtxt) || !Files.exists(pkg)) continue;
            List<String> lines = new ArrayList<>();
            for (String line : Files.readAllLines(rtxt)) {
                if (line.isBlank()) continue;
                String known = ids.get(key(line));
                // A symbol aapt assigned keeps the app's value; any other gets a placeholder so
                // library code that names it still compiles.
                lines.add(known != null ? known : placeholder(line));
            }
            // The package file comes from copyRes; a library whose manifest had no package
            // attribute has neither file and was skipped above.
            writeR(rDir, Files.readString(pkg).trim(), lines);
        }

        // Created empty because the config below names it as the merged assets directory.
        Path assets = target.resolve("assets");
        Files.createDirectories(assets);
        // Placed under test-classes so it sits on the test classpath as
        // com/android/tools/test_config.properties.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_resource_apk=" + target.resolve("resources.ap_") + "\n"
                + "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_merged_assets=" + assets + "\n"
                + "android_custom_package=com.selveto.app\n");
    }

    static List<Path> aars(String file) throws IOException {
        String text = Files.readString(target.resolve(file)).trim();
        List<Path> list = new ArrayList<>();
        // Paths are joined by the platform path separator; a blank file yields an empty list,
        // while a missing file throws.
        if (!text.isEmpty()) for (String p : text.split(File.pathSeparator)) list.add(Paths.get(p));
        return list;
    }

    /**
     * Drops a suffix that starts with a dash and a digit, e.g. "material-1.11.0.aar" gives
     * "material", the name NO_RES matches; a name without such a suffix keeps ".aar".
     */
    static String name(Path aar) { return aar.getFileName().toString().replaceAll("-[0-9][^-]*\\.aar$", ""); }

    static void unpackClasses(Path aar, Path into) throws IOException {
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String n = e.getName();
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    try (ZipInputStream in = new ZipInputStream(zip.getInputStream(e))) {
                        for (ZipEntry c; (c = in.getNextEntry()) != null; ) {
                            String cn = c.getName();
                            // Each nested entry is copied with REPLACE_EXISTING, so when two jars
                            // hold the same path the jar processed last wins.
                            if (c.isDirectory() || cn.equals("META-INF/MANIFEST.MF")) continue;
                            Path out = into.resolve(cn);
                            Files.createDirectories(out.getParent());
                            Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                }
            }
        }
    }

    static void copyRes(Path aar) throws IOException {
        String lib = name(aar);
        Path dir = target.resolve("aar-res").resolve(lib);
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            ZipEntry manifest = zip.getEntry("AndroidManifest.xml");
            // Without a manifest or a package attribute nothing is written for the library: no R
            // class and no res.
            if (manifest == null) return;
            String m = new String(zip.getInputStream(manifest).readAllBytes(), StandardCharsets.UTF_8);
            Matcher pm = Pattern.compile("package=\"([^\"]+)\"").matcher(m);
            if (!pm.find()) return;
            Files.createDirectories(dir);
            Files.writeString(dir.resolve("package"), pm.group(1));
            ZipEntry rtxt = zip.getEntry("R.txt");
            if (rtxt != null) Files.write(dir.resolve("R.txt"), zip.getInputStream(rtxt).readAllBytes());
            // For NO_RES libraries the package and R.txt are still written, so their R class is
            // generated; only res is skipped.
            if (NO_RES.contains(lib)) return;
            for (ZipEntry e : Collections.list(zip.entries())) {
                String n = e.getName();
                if (!n.startsWith("res/") || e.isDirectory()) continue;
                String folder = n.split("/")[1];
                Matcher v = Pattern.compile("-v(\\d+)$").matcher(folder);
                // Only a version qualifier at the end of the folder name counts:
                // "values-night-v31" and "drawable-v30" are skipped, "values-v29" is kept.
                if (v.find() && Integer.parseInt(v.group(1)) >= 30) continue; // names Android 11+ framework resources
                byte[] data = zip.getInputStream(e).readAllBytes();
                // XML is decoded and re-encoded as UTF-8; other files are copied byte for byte.
                if (n.endsWith(".xml")) data = rewrite(new String(data, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                Path out = dir.resolve(n);
                Files.createDirectories(out.getParent());
                Files.write(out, data);
            }
        }
    }

    /** The constructs of newer resource compilers that aapt v1 rejects. */
    static String rewrite(String xml) {
        // A self-closing id, e.g. <id name="x"/>, becomes <item type="id" name="x"/>; an id tag
        // with further attributes does not match and stays as it is.
        xml = xml.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
        // The same for an empty open-and-close form, e.g. <id name="x"></id>.
        xml = xml.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>");
        return xml;
    }

    /** A tiny package "android" that declares the framework attrs newer than Debian's framework-res (API 29); aapt reads it first. */
    static Path androidExtra(String androidAll) throws Exception {
        Path dir = target.resolve("android-extra"), apk = target.resolve("android-extra.apk");
        // Built once; an existing apk is reused even if androidAll has changed.
        if (Files.exists(apk)) return apk;
        int lStar, serviceType, exempted;
        // A null parent keeps the android classes loaded from the given jar rather than from this
        // tool's classpath.
        try (URLClassLoader cl = new URLClassLoader(new URL[]{Paths.get(androidAll).toUri().toURL()}, null)) {
            Class<?> attr = cl.loadClass("android.R$attr");
            lStar = attr.getField("lStar").getInt(null);
            serviceType = attr.getField("foregroundServiceType").getInt(null);
            exempted = cl.loadClass("android.content.pm.ServiceInfo").getField("FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED").getInt(null);
        }
        Files.createDirectories(dir.resolve("res/values"));
        Files.writeString(dir.resolve("AndroidManifest.xml"),
                "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n");
        // The ids and the flag value are read from the jar's static fields above, so they match
        // the runtime's; %08x writes the id as eight hex digits.
        Files.writeString(dir.resolve("res/values/attrs.xml"), "<resources>\n<attr name=\"lStar\" format=\"float\"/>\n"
                + String.format("<public type=\"attr\" name=\"lStar\" id=\"0x%08x\"/>\n", lStar)
                + String.format("<attr name=\"foregroundServiceType\"><flag name=\"systemExempted\" value=\"0x%x\"/></attr>\n", exempted)
                + String.format("<public type=\"attr\" name=\"foregroundServiceType\" id=\"0x%08x\"/>\n", serviceType)
                + "</resources>\n");
        run(List.of("aapt", "package", "-f", "-x", "-M", dir.resolve("AndroidManifest.xml").toString(),
                "-S", dir.resolve("res").toString(), "-F", apk.toString()));
        return apk;
    }

    /**
     * A line like "int attr colorPrimary 0x7f010000" gives "attr colorPrimary"; a line of fewer
     * than three words is its own key.
     */
    static String key(String line) {
        String[] p = line.trim().split("\\s+");
        return p.length < 3 ? line : p[1] + " " + p[2];
    }

    static String placeholder(String line) {
        String[] p = line.trim().split("\\s+");
        // "int[] styleable Foo { 0x1, 0x2 }" becomes "int[] styleable Foo { }".
        if (p[0].equals("int[]")) return p[0] + " " + p[1] + " " + p[2] + " { }";
        // A styleable int is an index into its array, so the library's value is kept; other types
        // get 0x0, e.g. "int id button 0x0".
        if (p[1].equals("styleable")) return line;
        return p[0] + " " + p[1] + " " + p[2] + " 0x0";
    }

    static void writeR(Path rDir, String pkg, List<String> lines) throws IOException {
        Map<String, StringBuilder> types = new TreeMap<>();
        String mod = "public static ";
        for (String line : lines) {
            if (line.isBlank()) continue;
            // The limit of four keeps the whole value, e.g. "{ 0x1, 0x2 }", in p[3].
            String[] p = line.trim().split("\\s+", 4);
            // A TreeMap emits the nested classes in type-name order, e.g. attr before id.
            StringBuilder sb = types.computeIfAbsent(p[1], t -> new StringBuilder());
            if (p[0].equals("int[]")) {
                sb.append("    ").append(mod).append("int[] ").append(p[2]).append(" = ")
                  .append(p[3].replace("{", "{ ").replace("}", " }")).append(";\n");
            } else {
                sb.append("    ").append(mod).append("int ").append(p[2]).append(" = ").append(p[3]).append(";\n");
            }
        }
        StringBuilder src = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        for (Map.Entry<String, StringBuilder> t : types.entrySet())
            src.append("  public static final class ").append(t.getKey()).append(" {\n").append(t.getValue()).append("  }\n");
        src.append("}\n");
        // A package such as "a.b" is written to a/b/R.java under rDir.
        Path out = rDir.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(out.getParent());
        Files.writeString(out, src);
    }

    static void run(List<String> cmd) throws Exception {
        // Errors are merged into the output, and it is read to the end before waitFor, so the
        // process is not left blocked writing to a full pipe.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            System.err.println(out);
            // The message names only the first two words, e.g. "failed: aapt package"; the full
            // output is printed just above.
            throw new IllegalStateException("failed: " + String.join(" ", cmd.subList(0, 2)));
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order puts children before their parents, so each directory is already empty
            // when it is deleted.
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }
}

package com.rentetra.android.loginbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class SyncLocaleTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static void write(File file, String text) throws Exception {
        // mkdirs creates any missing parent folders, so nested paths can be written in one call.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File app, String values) throws Exception {
        return new String(Files.readAllBytes(new File(app, "res/" + values + "/strings.xml").toPath()), StandardCharsets.UTF_8);
    }

    /** Runs the program as the README does: java from the app folder, beside ../OneTap; gives its exit code. */
    private int sync(File app) throws Exception {
        // The child runs the test JVM's own java binary with target/classes as its classpath, so
        // the program must be compiled there first; its working directory is the app folder, and
        // its stdout and stderr go together into log.txt.
        Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", new File("target/classes").getAbsolutePath(), SyncLocale.class.getName())
                .directory(app).redirectErrorStream(true).redirectOutput(new File(folder.getRoot(), "log.txt")).start();
        // waitFor blocks until the child exits and returns its exit code, with no time limit.
        return process.waitFor();
    }

    @Test
    public void syncsTheLocalesIntoTheAndroidStrings() throws Exception {
        File root = folder.getRoot();
        // French has only two keys, so the keys it lacks are expected to be written empty in
        // values-fr.
        write(new File(root, "OneTap/fr.lproj/Localizable.strings"), "\"bye\" = \"Au revoir\";\n\"greeting\" = \"Bonjour\";\n");
        write(new File(root, "OneTap/en.lproj/Localizable.strings"),
                "\"greeting\" = \"Hello\";\n\"sites left\" = \"%@ sites left\"; // a comment\n\"bye\" = \"Bye\";\n"
                + "\"help\" = \"See http://help.example.com\";\n\"terms\" = \"Terms&Conditions\";\n");
        File app = new File(root, "app");
        write(new File(app, "res/values/strings.xml"), "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n"
                + "<string name=\"greeting\">Hi</string>\n<string name=\"old_only\">Old</string>\n</resources>\n");
        // a value that the program itself wrote in CDATA is kept on the next run
        write(new File(app, "res/values-fr/strings.xml"), "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n"
                + "<string name=\"bye\"><![CDATA[Salut ?]]></string>\n</resources>\n");

        assertEquals(0, sync(app));

        String header = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n";
        String added = "<string name=\"sites_left\"><![CDATA[VARIABLE_ALLOCATION sites left]]></string>\n"
                + "<string name=\"bye\">Bye</string>\n<string name=\"help\">See http://help.example.com</string>\n"
                + "<string name=\"terms\">Terms&amp;Conditions</string>\n</resources>\n";
        // The default file keeps its own greeting, Hi, and old_only, then appends English's new
        // keys in English order: "sites left" becomes sites_left with %@ turned into
        // VARIABLE_ALLOCATION inside CDATA, the trailing // comment is dropped, the URL is kept as
        // plain text and & is escaped as &amp;.
        assertEquals(header + "<string name=\"greeting\">Hi</string>\n<string name=\"old_only\">Old</string>\n" + added,
                read(app, "values"));
        // values-en, absent before the run, is created with the default file's keys and order,
        // with English text where English has the key: greeting becomes Hello, while old_only
        // keeps Old.
        assertEquals(header + "<string name=\"greeting\">Hello</string>\n<string name=\"old_only\">Old</string>\n" + added,
                read(app, "values-en"));
        // French fills only greeting; keys French lacks, old_only included, are written empty, and
        // bye keeps the CDATA value already in the file even though French gives Au revoir for it.
        assertEquals(header + "<string name=\"greeting\">Bonjour</string>\n<string name=\"old_only\"></string>\n"
                + "<string name=\"sites_left\"></string>\n<string name=\"bye\"><![CDATA[Salut ?]]></string>\n"
                + "<string name=\"help\"></string>\n<string name=\"terms\"></string>\n</resources>\n", read(app, "values-fr"));
    }

    @Test
    public void aStringsFileThatCannotBeReadIsLeftAsItWas() throws Exception {
        File root = folder.getRoot();
        write(new File(root, "OneTap/fr.lproj/Localizable.strings"), "\"bye\" = \"Au revoir\";\n");
        File app = new File(root, "app");
        write(new File(app, "res/values/strings.xml"), "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n"
                + "<string name=\"bye\">Bye</string>\n</resources>\n");
        String broken = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n"
                + "<string name=\"greeting\">Bonjour</string>\n<string name=\"bye\">Salut\n</resources>\n";
        write(new File(app, "res/values-fr/strings.xml"), broken);

        // The unclosed bye element makes values-fr unreadable as XML; the run must fail and leave
        // that file exactly as written.
        assertNotEquals(0, sync(app));
        assertEquals(broken, read(app, "values-fr"));
    }
}

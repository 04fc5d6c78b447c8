/*
 * Tests each DropBox crash parser on entry files written to the app's cache directory, either
 * plain or gzip-compressed, and checks what ends up in the AnrResult: its throwable, or the Bundle
 * keys filled from the entry's header. The entry name decides whether a parser takes a file at
 * all, so each test names its file with the right tag and an @timestamp. The native test also
 * reads /proc/self/fd to check that no descriptor to the entry is still open after parsing.
 */
package app.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;

import com.sdk.app.model.AnrResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

/** The DropBox parsers: entry names, Java stack traces, native tombstones and ANR traces. */
@RunWith(RobolectricTestRunner.class)
public class CrashParsersTest {
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Writes text as UTF-8 to name in the cache directory, through a GZIPOutputStream when gzip is
     * set, so the .gz cases hold real compressed data. Try-with-resources closes the stream, and
     * for gzip finishes it, before the path is returned.
     */
    File write(String name, String text, boolean gzip) throws Exception {
        File file = new File(app.getCacheDir(), name);
        try (OutputStream out = gzip ? new GZIPOutputStream(new FileOutputStream(file)) : new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    @Test
    public void entriesNeedTheirTagAndATimestamp() throws Exception {
        String text = "Process: p\n\njava.lang.RuntimeException: x\n\tat a.B.c(B.java:1)\n";
        // The same Java crash text is refused under an anr tag and under a crash tag with no
        // @timestamp. It parses as data_app_crash@100, and key_ctime is then the 100 after the @.
        assertNull(new JavaCrashParser().tryParse(app, write("data_app_anr@100.txt", text, false).getPath()));
        assertNull(new JavaCrashParser().tryParse(app, write("data_app_crash.txt", text, false).getPath()));
        assertEquals(100L, new JavaCrashParser().tryParse(app, write("data_app_crash@100.txt", text, false).getPath())
                .bundle.getLong("key_ctime"));
        // With no @ in the name, parseTimestamp gives -1.
        assertEquals(-1, CrashParser.parseTimestamp("data_app_crash.txt"));
    }

    @Test
    public void javaTraceFramesAfterCausedByBelongToTheCause() throws Exception {
        BufferedReader reader = new BufferedReader(new StringReader(
                "PID: 1\n\njava.lang.IllegalStateException: outer\n\tat a.B.run(B.java:10)\n\tat a.B.go(Native Method)\n"
                        + "Caused by: java.io.IOException: inner\n\tat d.E.f(E.java:5)\n\t... 2 more\n"));
        Throwable t = JavaCrashParser.parseThrowableBlock(reader, "Process: p");
        assertEquals(2, t.getStackTrace().length);
        assertEquals(new StackTraceElement("a.B", "run", "B.java", 10), t.getStackTrace()[0]);
        assertEquals(new StackTraceElement("a.B", "go", "Native Method", 0), t.getStackTrace()[1]);
        assertTrue(t.getCause().getMessage().contains("inner"));
        assertEquals(2, t.getCause().getStackTrace().length);
        // The "... 2 more" line is not dropped: it becomes the cause's second frame, with the
        // whole raw line, tab included, as its class name.
        assertEquals("\t... 2 more", t.getCause().getStackTrace()[1].getClassName());
    }

    @Test
    public void messageLinesWithAtAndAColonAreNotTakenForFrames() throws Exception {
        String text = "Process: p\n\njava.lang.IllegalStateException: failed\nwhat happened: 2 retries\n\tat a.B.c(B.java:1)\n";
        AnrResult result = new JavaCrashParser().tryParse(app, write("data_app_crash@500.txt", text, false).getPath());
        assertEquals(new StackTraceElement("a.B", "c", "B.java", 1), result.throwable.getStackTrace()[1]);
    }

    @Test
    public void plainEntryIsClosedOnceParsed() throws Exception {
        File entry = write("data_app_native_crash@400.txt", "ABI: 'arm64'\npid: 1, tid: 2, name: main  >>> p <<<\nsignal 6\n", false);
        new NativeCrashParser().tryParse(app, entry.getPath());
        // Each entry in /proc/self/fd links to a file this process holds open. If none of them
        // resolves to the entry's canonical path, the parser closed it. This check needs a host
        // that has /proc.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertNotEquals(entry.getCanonicalPath(), fd.getCanonicalPath());
        }
    }

    @Test
    public void nativeTombstoneGivesAbiThreadSignalAndBacktrace() throws Exception {
        String tombstone = "*** *** *** *** ***\nBuild fingerprint: 'x'\nABI: 'arm64'\n"
                + "pid: 1, tid: 2, name: main  >>> com.cmcm.robot_app <<<\n"
                + "signal 11 (SIGSEGV), code 1 (SEGV_MAPERR), fault addr 0x0\n    x0 0000\n\n"
                + "backtrace:\n    #00 pc 0001 /lib/libx.so (crash+4)\n    #01 pc 0002 /lib/libx.so\n\nstack:\n";
        // From a gzip entry the tombstone gives the ABI without its quotes, the package between
        // >>> and <<<, the whole signal line as class_name, and key_collapse 2.
        AnrResult result = new NativeCrashParser().tryParse(app, write("data_app_native_crash@200.txt.gz", tombstone, true).getPath());
        Bundle bundle = result.bundle;
        assertEquals(2, bundle.getInt("key_collapse"));
        assertEquals("arm64", bundle.getString("abi"));
        assertEquals("com.cmcm.robot_app", bundle.getString("key_package_name"));
        assertEquals("signal 11 (SIGSEGV), code 1 (SEGV_MAPERR), fault addr 0x0", bundle.getString("class_name"));
        // The backtrace is every line after backtrace: up to stack:. The blank line before stack:
        // is included, hence the two newlines at the end.
        assertEquals("    #00 pc 0001 /lib/libx.so (crash+4)\n    #01 pc 0002 /lib/libx.so\n\n", bundle.getString("backtrace"));
    }

    @Test
    public void anrEntryCopiesItsFirstTraceBlock() throws Exception {
        String anr = "Process: com.cmcm.robot_app\nPID: 1\n\n----- pid 1 at 2026-01-01 -----\n\"main\" prio=5\n"
                + "----- end 1 -----\n----- pid 2 -----\n";
        // Only the first ----- pid block is copied into the files directory, under the entry name
        // without .gz. The copy ends at its ----- end line, written with a CRLF ending, and the
        // ----- pid 2 block is left out.
        Bundle bundle = new AnrParser().tryParse(app, write("data_app_anr@300.txt.gz", anr, true).getPath()).bundle;
        assertEquals("com.cmcm.robot_app", bundle.getString("key_package_name"));
        File copy = new File(bundle.getString("key_anr_path"));
        assertEquals(new File(app.getFilesDir(), "data_app_anr@300.txt"), copy);
        String copied = new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8);
        assertTrue(copied.endsWith("----- end 1 -----\r\n"));
    }
}

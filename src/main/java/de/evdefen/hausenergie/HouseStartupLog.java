/*
 * Records how far the current app start has progressed and keeps a crash report, so a failed or
 * unfinished start can still be explained on the next launch. beginAttempt, phase and ready mark a
 * start's progress in shared static fields and in small files under the app's files directory. An
 * uncaught-exception handler set up by install passes a crash to failure, which writes a report
 * once per attempt. needsAttention and report later read those files back. Errors while writing
 * the files are swallowed, so normal startup does not depend on them.
 */
package de.evdefen.hausenergie;

import android.content.Context;
import android.os.Build;
import android.os.Process;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

final class HouseStartupLog {
    /**
     * Last reported startup step. It is volatile so that the crash handler, on whatever thread
     * fails, sees the latest value, and it stays "application.attach" until phase is first called.
     */
    private static volatile String phase = "application.attach";
    private static boolean installed;
    /**
     * True from beginAttempt until ready. It decides whether phase changes reach phase.txt, and it
     * tells a start still running in this process apart from a STARTING state left behind by an
     * earlier process.
     */
    private static volatile boolean attemptActive;
    /**
     * Limits reports to the first failure of an attempt; beginAttempt and ready reset it.
     */
    private static boolean captured;
    private static Context app;
    /**
     * Per-thread flag that keeps failure from being entered again if the handler runs a second
     * time on the same thread while it is still handling a crash.
     */
    private static final ThreadLocal<Boolean> handling = new ThreadLocal<>();

    /**
     * Only the first call has any effect, and its context is the one used for every file. The
     * handler is added in front of the existing default handler rather than replacing it.
     */
    static synchronized void install(Context context) {
        if (installed) return;
        app = context;
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            try {
                if (!Boolean.TRUE.equals(handling.get())) {
                    handling.set(Boolean.TRUE);
                    failure(error, thread.getName());
                }
            } catch (Exception ignored) {
                // The original startup failure must remain visible.
            } finally {
                handling.remove();
                // Runs even if writing the report failed, so the crash still goes on to the
                // previous handler. With no previous handler the process ends itself.
                if (previous != null) previous.uncaughtException(thread, error);
                else {
                    Process.killProcess(Process.myPid());
                    System.exit(10);
                }
            }
        });
        installed = true;
    }

    /**
     * The value is always kept in memory but is written to phase.txt only during an active
     * attempt. A failed write is ignored.
     */
    static void phase(String value) {
        phase = value;
        if (!attemptActive) return;
        try {
            write("phase.txt", value);
        } catch (Exception ignored) {
        }
    }

    static String phase() {
        return phase;
    }

    /**
     * The steps run in order: reset the capture flag, mark the attempt active, save the phase,
     * then set state STARTING. If the process dies before ready, STARTING stays on disk for
     * needsAttention to find later.
     */
    static synchronized void beginAttempt() {
        captured = false;
        attemptActive = true;
        phase("launcher.main-requested");
        try {
            write("state.txt", "STARTING");
        } catch (Exception ignored) {
            // Normal startup must not depend on diagnostic persistence.
        }
    }

    static synchronized void failure(Throwable error, String threadName) {
        if (captured) return;
        captured = true;
        // captured is set before this check, so a failure seen before install still uses up the
        // attempt's single report.
        if (app == null) return;
        String diagnosis = "Haus-A 1.5.3.0 · Diagnose\n"
                + "Zeit (Unix-ms): " + System.currentTimeMillis() + "\n"
                + "Gerät: " + Build.MANUFACTURER + " " + Build.MODEL + "\n"
                + "Android: " + Build.VERSION.RELEASE + " · API " + Build.VERSION.SDK_INT + "\n"
                + "Programm: 1.5.3.0"
                + " · Android-Code 10530\n"
                + "Phase: " + phase + "\n"
                + "Thread: " + threadName + "\n"
                + "Bericht bleibt lokal. Messwerte und Lizenzdaten werden hier nicht gelesen.";
        // The state and report writes are guarded separately, so if the report cannot be saved the
        // FAILED state is still kept.
        try {
            write("state.txt", "FAILED");
        } catch (Exception ignored) {
        }
        try {
            write("report.txt", StartupReport.format(diagnosis, error));
        } catch (Exception ignored) {
        }
    }

    static synchronized void ready() {
        phase("main.menu.ready");
        try {
            write("state.txt", "READY");
        } catch (Exception ignored) {
        }
        // Cleared only after READY is written. From then on, a STARTING state read from disk can
        // only come from a later attempt.
        attemptActive = false;
        captured = false;
    }

    static boolean attemptInProgress() {
        return attemptActive && "STARTING".equals(read("state.txt", 64));
    }

    static boolean needsAttention() {
        String state = read("state.txt", 64);
        // FAILED always counts. STARTING counts only when no attempt is running in this process,
        // meaning a previous start never reached ready.
        return "FAILED".equals(state) || (!attemptActive && "STARTING".equals(state));
    }

    static String report() {
        String state = read("state.txt", 64);
        // An unfinished start has no report.txt content, so a summary is built from the saved
        // phase. The wording depends on whether that start is still running here.
        if ("STARTING".equals(state)) {
            return "Haus-A 1.5.3.0 · Start nicht abgeschlossen\n"
                    + "Gerät: " + Build.MANUFACTURER + " " + Build.MODEL + "\n"
                    + "Android: " + Build.VERSION.RELEASE + " · API " + Build.VERSION.SDK_INT + "\n"
                    + "Letzte gespeicherte Phase: " + read("phase.txt", 256) + "\n\n"
                    + (attemptActive
                            ? "Dieser Start läuft noch. Er ist kein bestätigter früherer Fehlstart."
                            : "Der vorherige Start hat das Menü nicht bestätigt. Ein Hänger, das Beenden "
                                    + "durch Android oder ein manuelles Schließen sind damit nicht "
                                    + "unterscheidbar. Es liegt dafür keine belegte Absturzursache vor.");
        }
        return read("report.txt", StartupReport.MAX_BYTES);
    }

    /**
     * Creates the subdirectory when needed. It throws before install has supplied a context, which
     * read turns into an empty result.
     */
    private static AtomicFile file(String name) throws IOException {
        if (app == null) throw new IOException("Startdiagnose nicht initialisiert.");
        File directory = new File(app.getFilesDir(), "startup-diagnosis");
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Diagnoseordner nicht verfügbar.");
        }
        return new AtomicFile(new File(directory, name));
    }

    private static void write(String name, String value) throws IOException {
        AtomicFile file = file(name);
        FileOutputStream out = null;
        try {
            out = file.startWrite();
            out.write(value.getBytes(StandardCharsets.UTF_8));
            // Forces the bytes to storage before finishWrite swaps the new file in. On any
            // failure, failWrite drops the partial file and the old content stays.
            out.getFD().sync();
            file.finishWrite(out);
        } catch (Throwable error) {
            if (out != null) file.failWrite(out);
            throw error;
        }
    }

    private static String read(String name, int limit) {
        try {
            AtomicFile file = file(name);
            // AtomicFile can leave its data in a ".bak" file after an interrupted write, so either
            // file counts as existing. If neither exists the result is "".
            if (!file.getBaseFile().exists()
                    && !new File(file.getBaseFile().getPath() + ".bak").exists()) return "";
            try (InputStream in = file.openRead()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    // Checked before appending. For example, with limit 64, 60 bytes already read
                    // and 10 more arriving gives 70 > 64, so a size warning is returned instead of
                    // partial text.
                    if (out.size() + read > limit) {
                        return "Diagnosebericht überschreitet die Größengrenze.";
                    }
                    out.write(buffer, 0, read);
                }
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } catch (Exception ignored) {
            return "";
        }
    }
}

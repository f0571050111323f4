/*
 * Runs a command through Runtime.exec with a deadline. A helper thread drains standard output into
 * a buffer while the caller waits for the process to end. The finally block destroys the process
 * whether it ended, timed out or failed to run.
 */
package ralraro.shell;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

/**
 * Runs a command line and collects its standard output.
 */
public class ShellExecutor {

    /**
     * @return the command's output, or null if it cannot run or does not end within timeoutMs
     */
    public static String exec(String command, long timeoutMs) {
        Process process = null;
        try {
            // exec(String) splits the command on whitespace and starts no shell, so pipes,
            // redirections and quotes are not interpreted.
            process = Runtime.getRuntime().exec(command);
            final InputStream in = process.getInputStream();
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Read while the command runs, so a long output cannot fill the pipe and stall it.
            Thread reader = new Thread(new Runnable() {
                @Override
                public void run() {
                    byte[] buf = new byte[4096];
                    int n;
                    try {
                        while ((n = in.read(buf)) != -1) {
                            // out is shared with the calling thread, which reads it under the same
                            // lock.
                            synchronized (out) {
                                out.write(buf, 0, n);
                            }
                        }
                    } catch (Exception e) {
                        // the stream ends when the process is destroyed
                    }
                }
            }, "ShellExecutor");
            reader.start();
            // On timeout null is returned, and the finally block then destroys the process, which
            // ends the reader's stream.
            if (!process.waitFor(timeoutMs, TimeUnit.MILLISECONDS)) {
                return null;
            }
            // The process has ended, but the reader may still be draining the pipe; joining lets
            // it finish, bounded again by timeoutMs.
            reader.join(timeoutMs);
            synchronized (out) {
                return out.toString();
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
    }
}

/*
 * Tests WnsUploader directly, without the harness. uploadFile is aimed at a loopback port that was
 * opened and then closed, so nothing listens there, and a StandInServer is given as the fallback,
 * where it collects the uploaded bytes and one report per chunk. A 1,200,000-byte random file must
 * arrive whole, in chunks starting at offsets 0, 524288 and 1048576. That is two 512 KiB chunks
 * plus a last one of 1200000 − 1048576 = 151424 bytes. The second test checks that the async form
 * answers exactly once for a file that does not exist.
 */
package ralraro.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tencent.base.Global;
import com.tencent.wns.data.Client;
import com.tencent.wns.service.WnsGlobal;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/** The rules the log uploads rest on: a file goes in chunks, to the fallback when the server fails. */
@RunWith(RobolectricTestRunner.class)
public class WnsUploaderTest {

    @Test
    public void bigFileGoesInChunksToTheFallbackWhenTheServerFails() throws Exception {
        Global.init(RuntimeEnvironment.getApplication());
        // The frames carry the registered client's app id, as in the service.
        Client client = new Client();
        client.setUin(1000);
        WnsGlobal.setClient(client);
        StandInServer server = new StandInServer();
        String fallback = "http://127.0.0.1:" + server.start();
        int closedPort;
        // The socket closes when the try block ends, leaving a loopback port with nothing
        // listening.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = closed.getLocalPort();
        }
        byte[] data = new byte[1200000];
        // The fixed seed 3 makes the file content the same on every run.
        new Random(3).nextBytes(data);
        File file = File.createTempFile("upload", ".bin");
        Files.write(file.toPath(), data);
        try {
            assertTrue(WnsUploader.uploadFile(7, "http://127.0.0.1:" + closedPort, file, "type", "key", "tag",
                    fallback, 42, "why"));
            // The fallback must hold the exact file bytes, showing every chunk arrived in order
            // after the first address failed.
            assertArrayEquals(data, server.getLog());
            assertEquals(Arrays.asList(0, 524288, 1048576), server.getReports().stream()
                    .map(r -> r.logInfos.get(0).offset).collect(Collectors.toList()));
            // Every chunk's report carries the timestamp 42 and the comment passed to uploadFile.
            assertTrue(server.getReports().stream().allMatch(r -> r.timestamp == 42 && "why".equals(r.comment)));
        } finally {
            server.stop();
            file.delete();
        }
    }

    @Test
    public void aMissingFileIsAnsweredOnce() throws Exception {
        AtomicInteger answers = new AtomicInteger();
        WnsUploader.uploadFileAsync(7, "http://127.0.0.1:1", new File("no-such-log"), "type", "key", "tag", null,
                successful -> answers.incrementAndGet());
        // A fixed wait, long enough for a second callback to show up before the count is checked.
        Thread.sleep(1000);
        assertEquals(1, answers.get());
    }
}

/*
 * Robolectric test of STStreamProtocol against a ten-byte temp file "0123456789", opened through
 * the scheme getStreamProtocolScheme builds from its path. It follows the position through reads
 * and seeks: seek's second argument 0 counts from the start and 2 from the end, and each seek
 * returns the new position.
 */
package com.lorrenia.starmaker.protocols;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class STStreamProtocolTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The engine reads a "stmedia:" source through the protocol the factory picks: its size, a
     * read, a seek back that reads the same bytes again, and the end of the stream.
     */
    @Test
    public void fileSourceReadsSeeksAndEnds() throws Exception {
        File file = folder.newFile("a.pcm");
        Files.write(file.toPath(), "0123456789".getBytes(StandardCharsets.US_ASCII));
        STStreamProtocol protocol = new STStreamProtocol();
        assertEquals(IStreamProtocol.SUCCESS,
                protocol.open(STStreamProtocol.getStreamProtocolScheme(file.getAbsolutePath())));
        assertEquals(10, protocol.getSize());

        ByteBuffer buffer = ByteBuffer.allocate(16);
        // Reads "0123" into buffer offset 0 and leaves the position at 4.
        assertEquals(4, protocol.read(buffer, 0, 4));
        assertEquals(6, protocol.seek(6, 0));
        assertEquals(2, protocol.seek(2, 0));
        // After seeking back to 2, three bytes "234" go in at offset 4, giving "0123234" in the
        // first seven bytes.
        assertEquals(3, protocol.read(buffer, 4, 3));
        assertEquals("0123234", new String(buffer.array(), 0, 7, StandardCharsets.US_ASCII));
        // From the end, 10 - 3 gives 7; a read of 8 then gets only the 3 bytes left, and the next
        // read returns 0 at the end.
        assertEquals(7, protocol.seek(-3, 2));
        assertEquals(3, protocol.read(buffer, 0, 8));
        assertEquals(0, protocol.read(buffer, 0, 8));
        protocol.close();
        // After close a read reports ERROR_READ instead of a byte count.
        assertEquals(IStreamProtocol.ERROR_READ, protocol.read(buffer, 0, 1));
    }
}

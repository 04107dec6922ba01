/*
 * Frames are written with HdlcOutputStream into a byte array and read back through
 * HdlcInputStream, either from a plain array or from a pipe fed in pieces. The helper assertFrame
 * holds the read rule every frame test relies on: a read returns 14 plus the payload length and
 * lays out the 4-byte first header, the 10-byte second header and the payload in that order,
 * matching the header1 and header2 fields. The last two tests check the 6-byte file ID conversions
 * and the defaults Configuration_management writes when no configuration file exists.
 */
package Common100D;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

/** Frame rules of the HDLC streams, the file ID conversions and the configuration defaults. */
class HdlcTest {

    private final Configuration conf = new Configuration();
    private final byte[] h1 = {0x04, 0, 0, 0};
    private final byte[] h2 = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
    /**
     * Starts with the HDLC flag and escape bytes, so an ID carried in the frame also has to pass
     * the escaping.
     */
    private final byte[] id = {0x7E, 0x7D, 3, 4, 5, 6, 7, 8};
    /**
     * Flag and escape bytes at both ends and in the middle, so escaping is exercised at the
     * payload edges too.
     */
    private final byte[] payload = {0x7E, 0x41, 0x7D, 0x42, 0x7E};

    private byte[] frame(byte[] ID, byte[] message) throws Exception {
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        // A null ID writes a frame without one; the readers built with carryID false expect that.
        new HdlcOutputStream(wire, conf).write(h1, h2, ID, message, 0, message.length);
        return wire.toByteArray();
    }

    private HdlcInputStream reader(byte[] wire, boolean carryID) {
        return new HdlcInputStream(new ByteArrayInputStream(wire), conf, carryID);
    }

    private void assertFrame(HdlcInputStream in, byte[] buf, byte[] message) {
        // 4 + 10 header bytes, so the 5-byte payload reads as 19.
        assertEquals(14 + message.length, in.read(buf));
        assertArrayEquals(h1, in.header1);
        assertArrayEquals(h2, in.header2);
        assertArrayEquals(h1, Arrays.copyOfRange(buf, 0, 4));
        assertArrayEquals(h2, Arrays.copyOfRange(buf, 4, 14));
        assertArrayEquals(message, Arrays.copyOfRange(buf, 14, 14 + message.length));
    }

    @Test
    void frameKeepsHeadersAndEscapedPayload() throws Exception {
        byte[] wire = frame(null, payload);
        assertEquals(0x7E, wire[0]);
        assertEquals(0x7E, wire[wire.length - 1]);
        // Only the opening and closing bytes may be 0x7E; one inside would end the frame early.
        for (int i = 1; i < wire.length - 1; i++) {
            assertNotEquals(0x7E, wire[i], "unescaped flag at " + i);
        }
        HdlcInputStream in = reader(wire, false);
        assertFrame(in, new byte[100], payload);
        // With no further frame in the stream the read gives 0, not -1; -1 comes once the stream
        // is closed, as the next test shows.
        assertEquals(0, in.read(new byte[100]));
    }

    @Test
    void frameArrivingInPartsComesWholeAndClosedStreamEnds() throws Exception {
        byte[] wire = frame(null, payload);
        PipedOutputStream pipe = new PipedOutputStream();
        HdlcInputStream in = new HdlcInputStream(new PipedInputStream(pipe), conf, false);
        byte[] buf = new byte[100];
        // Eight bytes stop inside the second header, so the first read has no whole frame and
        // returns 0; the rest then completes it.
        pipe.write(wire, 0, 8);
        assertEquals(0, in.read(buf));
        pipe.write(wire, 8, wire.length - 8);
        assertFrame(in, buf, payload);
        in.close();
        assertEquals(-1, in.read(buf));
    }

    @Test
    void idIsStripped() throws Exception {
        // carryID true makes the reader remove the 8 ID bytes, so the buffer holds the same
        // headers and payload as a frame written without an ID.
        assertFrame(reader(frame(id, payload), true), new byte[100], payload);
    }

    @Test
    void corruptedFrameIsDropped() throws Exception {
        byte[] bad = frame(null, new byte[] {0x10, 0x11, 0x12});
        // Index 0 is the opening flag and 1 to 14 the headers, none of which need escaping, so 15
        // to 17 are the payload and 16 its middle byte.
        bad[16] ^= 0x01; // the payload byte 0x11 becomes 0x10
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        wire.write(bad);
        wire.write(frame(null, payload));
        // The altered frame yields no result, so the first read already returns the good frame
        // that follows it.
        assertFrame(reader(wire.toByteArray(), false), new byte[100], payload);
    }

    @Test
    void tooLongFrameIsDropped() throws Exception {
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        wire.write(frame(null, new byte[21])); // 14 + 21 > 34
        wire.write(frame(null, payload));
        wire.write(frame(null, new byte[20])); // exactly fits
        HdlcInputStream in = reader(wire.toByteArray(), false);
        // The buffer length is the limit: 14 + 20 = 34 fits, 14 + 21 = 35 does not, and that
        // longer frame is skipped.
        byte[] buf = new byte[34];
        assertFrame(in, buf, payload);
        assertFrame(in, buf, new byte[20]);
        assertEquals(0, in.read(buf));
    }

    @Test
    void fileIDConversions() {
        long value = 0x80FF017F10ABL;
        byte[] bytes = Util.convertFileIDtoByteArray(value);
        // Six bytes, most significant first; bytes with the high bit set must come back unsigned
        // on the way to a long.
        assertArrayEquals(new byte[] {(byte) 0x80, (byte) 0xFF, 0x01, 0x7F, 0x10, (byte) 0xAB}, bytes);
        assertEquals(value, Util.convertFileIDtoLong(bytes));
        // Only the low 48 bits survive, so -1 comes back as 0xFFFFFFFFFFFF rather than -1.
        assertEquals(0xFFFFFFFFFFFFL, Util.convertFileIDtoLong(Util.convertFileIDtoByteArray(-1L)));
    }

    @Test
    void configurationDefaultsAreWrittenAndReadBack() throws Exception {
        File dir = new File(System.getProperty("user.dir"));
        // The test is skipped, not failed, when the working folder is read-only.
        assumeTrue(dir.canWrite());
        File file = new File("configuration.properties");
        byte[] before = file.exists() ? Files.readAllBytes(file.toPath()) : null;
        // Deleting the file makes loadConfiguration fall back to the defaults and write them; the
        // finally block puts back any earlier content.
        file.delete();
        try {
            checkDefaults(dir, file);
        } finally {
            if (before != null) {
                Files.write(file.toPath(), before);
            }
        }
    }

    private void checkDefaults(File dir, File file) {
        Configuration_management cm = new Configuration_management();
        cm.loadConfiguration();
        Configuration c = cm.configuration;
        assertTrue(file.exists());
        assertEquals(dir.getPath(), c.mainDir);
        assertEquals(System.getProperty("user.home") + "/100Dimensions", c.defaultFilePath);
        assertEquals(5100, c.IPportGUI);
        assertEquals(1024, c.datagramMaxSize);
        assertEquals(1048576, c.hdlcMaxFrameSize);
        assertEquals(8, c.ID.length);
        assertFalse(c.trustedContentProvider);
        Configuration_management again = new Configuration_management();
        again.loadConfiguration();
        // The second load reads the file the first one wrote, so an equal ID shows the ID is
        // stored rather than made anew on each load.
        assertArrayEquals(c.ID, again.configuration.ID);
    }
}

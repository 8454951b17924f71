/*
 * Checks the helpers in HandAssistant, JceUtil and AvOIDSHelper, and the OS conditions. The tests
 * cover zip packing, the file-size limit, CLOB reading, hex digests, file saving, first-match OID
 * lookup, and which condition matches the build machine. None of these tests starts the provider
 * or a Spring context.
 */
package by.telvavan.jce;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import by.telvavan.jce.cert.AvOIDS;
import by.telvavan.jce.cert.AvOIDSHelper;
import by.telvavan.jce.condition.MacCondition;
import by.telvavan.jce.condition.UnixCondition;
import by.telvavan.jce.condition.WindowsCondition;
import by.telvavan.jce.domain.Pack;
import by.telvavan.jce.utl.HandAssistant;
import by.telvavan.jce.utl.JceUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Map;

import javax.sql.rowset.serial.SerialClob;

import org.junit.jupiter.api.Test;

class UtilTest {

    /**
     * JUnit makes a new test instance per method, so each test gets its own HandAssistant.
     */
    private final HandAssistant hand = new HandAssistant();

    @Test
    void zipPacksAndUnpacksSignAndData() throws Exception {
        byte[] data = "{\"a\":1}".getBytes();
        byte[] sign = {1, 2, 3};
        // A .json entry is unpacked as data and a .SGN entry as a signature; the other slot stays
        // null.
        Pack dataPack = hand.unzipPack("1", hand.makeZip("doc.json", data));
        Pack signPack = hand.unzipPack("2", hand.makeZip("doc.SGN", sign));
        assertArrayEquals(data, dataPack.getData());
        assertEquals("doc.json", dataPack.getNameDataFile());
        assertNull(dataPack.getSigned());
        assertArrayEquals(sign, signPack.getSigned());
        assertEquals("doc.SGN", signPack.getNameSignedFile());
        // Bytes that are not a zip archive fail with this fixed message.
        IOException e = assertThrows(IOException.class, () -> hand.unzipPack("3", "no zip".getBytes()));
        assertEquals("Zip архив поврежден, либо файл не является архивом!", e.getMessage());
    }

    @Test
    void readsFilesUpToMillionBytesAndDumpsClob() throws Exception {
        Path small = Files.write(Files.createTempFile("small", ".txt"), new byte[1_000_000]);
        // Exactly 1,000,000 bytes is still read; one byte more is refused with "big file".
        assertEquals(1_000_000, HandAssistant.getBytesFromFile(small.toFile()).length);
        File big = Files.write(Files.createTempFile("big", ".txt"), new byte[1_000_001]).toFile();
        assertEquals("big file", assertThrows(IOException.class, () -> HandAssistant.getBytesFromFile(big)).getMessage());
        // The whole CLOB text comes back unchanged.
        assertEquals("длиннее буфера в 8 символов", hand.dumpClob(new SerialClob("длиннее буфера в 8 символов".toCharArray())));
    }

    @Test
    void hashesAndThumbprint() throws Exception {
        TestPki pki = new TestPki();
        byte[] data = "data".getBytes();
        assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data)), JceUtil.getHash(data, "SHA-256"));
        assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(pki.root.getEncoded())),
                JceUtil.SHA1ofX509cert(pki.root));
        // An unknown algorithm yields null, not an exception.
        assertNull(JceUtil.getHash(data, "NoSuchHash"));
        // digest gives two lowercase hex digits per byte and keeps leading zeros: 0x01 becomes 01,
        // 0x0a becomes 0a, 0x00 becomes 00.
        assertEquals("ab12ff", JceUtil.digest(new byte[] {(byte) 0xab, 0x12, (byte) 0xff}));
        assertEquals("010a00", JceUtil.digest(new byte[] {0x01, 0x0a, 0x00}));
    }

    @Test
    void saveFileWritesOrThrows() throws Exception {
        Path dir = Files.createTempDirectory("save");
        JceUtil.saveFile(dir.resolve("a.sgn").toString(), new byte[] {1});
        assertArrayEquals(new byte[] {1}, Files.readAllBytes(dir.resolve("a.sgn")));
        // The parent folder is not created, so writing under a missing folder throws.
        assertThrows(IOException.class, () -> JceUtil.saveFile(dir.resolve("missing/a.sgn").toString(), new byte[] {1}));
    }

    @Test
    void valueOfFirstPresentOid() {
        Map<String, String> map = Map.of(AvOIDS.JOB_AND_POSITION.getKey(), "из расширения", AvOIDS.POSITION.getKey(), "из субъекта");
        // Returns the value of the first OID present in the map, in argument order: DIVISION is
        // absent, JOB_AND_POSITION matches, and POSITION is never reached.
        assertEquals("из расширения", AvOIDSHelper.getValue(map, AvOIDS.DIVISION, AvOIDS.JOB_AND_POSITION, AvOIDS.POSITION));
        // When no OID is present, the result is null.
        assertNull(AvOIDSHelper.getValue(map, AvOIDS.DIVISION));
    }

    @Test
    void conditionsMatchThisUnixMachine() {
        // Passes only on a Unix-like machine; the conditions are called with no context or
        // metadata.
        assertTrue(new UnixCondition().matches(null, null));
        assertFalse(new WindowsCondition().matches(null, null));
        assertFalse(new MacCondition().matches(null, null));
    }
}

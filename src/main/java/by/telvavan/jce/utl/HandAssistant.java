/*
 * Provides helper conversions for database and file exchange: reading a CLOB into a String,
 * mapping 1/0 integers to booleans and back, reading and writing files, and packing bytes into or
 * out of ZIP archives. The ZIP methods are paired. makeZip wraps one byte array as a single named
 * entry, while unzipPack walks every entry of an archive and sorts signature and data entries into
 * a Pack by file extension. The methods share no state other than the static logger, so they can
 * be called in any order.
 */
package by.telvavan.jce.utl;

import by.telvavan.jce.domain.Pack;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Clob;
import java.sql.SQLException;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * <p>Вспомогательные методы:</p>
 * <ul>
 *  <li>упаковка/распаковка, перобразование различных типов данных к нужным форматам, ...</li>
 * </ul>
 */
@Service
public class HandAssistant {
    private static final Logger log = LoggerFactory.getLogger(HandAssistant.class);

    public HandAssistant() {
        super();
    }

    /**
     * обработка пришедшего CLOB из бд в строку
     */
    public String dumpClob(Clob clob) throws SQLException, IOException {
        Reader instream;
        StringBuilder dataClob = new StringBuilder();
        // Reads in chunks of 8 characters and appends only the first length characters of each
        // chunk, because the last read may fill the buffer only partly.
        char[] buffer = new char[8];
        int length;
        instream = clob.getCharacterStream();
        while ((length = instream.read(buffer)) != -1) {
            for (int i = 0; i < length; i++) {
                dataClob.append(buffer[i]);
            }
        }
        instream.close();
        return dataClob.toString();
    }

    /**
     * чтение данных из файла в массив байтов (файлы больше 1 000 000 байт не читаются)
     */
    public static byte[] getBytesFromFile(File file) throws IOException {
        InputStream is = new FileInputStream(file);
        long length = file.length();
        // Files over 1,000,000 bytes are rejected before any array is allocated, which also keeps
        // the int cast below in range. The stream is already open at this point, so it is closed
        // before throwing.
        if (length > 1_000_000) {
            log.error("length - " + length);
            is.close();
            throw new IOException("big file");
        }
        byte[] bytes = new byte[(int)length];
        int offset = 0;
        int numRead = 0;
        // A single read may return fewer bytes than requested, so the loop keeps filling the
        // remaining space until the array is full or read returns -1 at end of stream.
        while (offset < bytes.length
                && (numRead=is.read(bytes, offset, bytes.length-offset)) >= 0) {
            offset += numRead;
        }
        // Stopping short means the stream ended before file.length() bytes arrived, for example
        // because the file shrank after its length was taken.
        if (offset < bytes.length) {
            is.close();
            throw new IOException("Ошибка при чтении файла, либо файл "+file.getName()+" поврежден!");
        }
        is.close();
        return bytes;
    }

    /**
     * обработка целочисленного значения 1/0 из бд в логическое значение true/false
     */
    public boolean getBoolean(int src){
        // Any value other than 1, including 0 and negatives, maps to false.
        return src == 1;
    }
    /**
     * обработка логического значения true/false в целочисленное значение 1/0 для бд
     */
    public int getInteger(boolean src){
        return src ? 1 : 0;
    }

    /**
     * помещение переданного файла в ZIP архив и возврат его в виде массива байтов
     */
    public byte[] makeZip(String fileName, byte[] src) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ZipOutputStream zipOut = new ZipOutputStream(baos);
        ZipEntry zipEntryData = new ZipEntry(fileName);
        zipOut.putNextEntry(zipEntryData);
        zipOut.write(src);
        // Closing finishes the entry and writes the archive's central directory into baos. Calling
        // toByteArray before this would return an incomplete archive.
        zipOut.close();
        byte[] zip = baos.toByteArray();
        baos.close();
        log.debug("for "+fileName+" zipPack ok!");
        return zip;
    }

    /**
     * распаковка переданного ZIP архива и помещение его данных в Pack:
     * подпись (*.sgn) и данные (*.txt, *.json)
     */
    public Pack unzipPack(String id, byte[] zip) throws IOException, ZipException {
        Pack pack = new Pack(id);
        ByteArrayInputStream bais = new ByteArrayInputStream(zip, 0,zip.length);
        byte[] buffer = new byte[1024];
        ZipInputStream zis = new ZipInputStream(bais);
        ZipEntry zipEntry = zis.getNextEntry();
        // An array that yields no entry at all, such as an empty or non-ZIP input, is reported as
        // a damaged archive instead of producing an empty Pack.
        if(Objects.isNull(zipEntry)) {
            throw new IOException("Zip архив поврежден, либо файл не является архивом!");
        }
        while (Objects.nonNull(zipEntry)) {
            String fileName = zipEntry.getName();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int len;
            // Copies the current entry until it is exhausted. Each entry gets a fresh baos, so
            // data never leaks between entries.
            while ((len = zis.read(buffer)) > 0) {
                baos.write(buffer, 0, len);
            }
            // Extension checks ignore case. If several entries share a type, the last one wins
            // because each overwrites the Pack fields. Entries with other extensions are read but
            // discarded.
            if(fileName.toLowerCase().endsWith(".sgn")){
                pack.setSigned(baos.toByteArray());
                pack.setNameSignedFile(fileName);
            }
            if(fileName.toLowerCase().endsWith(".txt") || fileName.toLowerCase().endsWith(".json")) {
                pack.setData(baos.toByteArray());
                pack.setNameDataFile(fileName);
            }
            baos.close();
            zis.closeEntry();
            zipEntry = zis.getNextEntry();
        }
        zis.closeEntry();
        zis.close();
        log.debug("unzip ok! "+pack.toString());
        return pack;
    }

    /**
     * для сохранения файла по указанному пути
     */
    public void saveFile(byte[] fileContent, String filePath) throws IOException {
        // FileOutputStream creates the file or truncates an existing one.
        FileOutputStream outputStream = new FileOutputStream(filePath);
        outputStream.write(fileContent);
        outputStream.close();
        log.debug("save file to "+filePath);
    }

    /**
     * для чтения файла по указанному пути
     */
    public byte[] readFile(String pathFile) throws IOException {
        Path path = Paths.get(pathFile);
        // Reads the whole file into memory without the size limit that getBytesFromFile applies.
        return Files.readAllBytes(path);
    }
}

/*
 * Static helpers for certificate and digest work: extracting a certificate's subject key
 * identifier as hex, hashing bytes with a named MessageDigest algorithm into lowercase hex,
 * computing a certificate thumbprint, and writing bytes to a file. SHA1ofX509cert builds on
 * getHash, and digest applies the same byte-to-hex step to an already computed digest. Lookup and
 * hashing failures are logged and returned as null, while saveFile logs and rethrows.
 */
package by.telvavan.jce.utl;

import by.avest.crypto.util.ExtensionValueParser;
import by.avest.util.Utilities;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Общие методы для работы с JCE которые могут быть использованы в различных процедурах:<br/>
 * получение SubjectKeyId из сертификата; расчет хеша; перобразование массива байтов в строку; сохранение файлов...<br/>
 */
public class JceUtil {

    private static final Logger log = LoggerFactory.getLogger(JceUtil.class);

    public static String getSubjectKeyId(X509Certificate x509cert){
        // Any exception from parsing the extension or converting it to hex is logged and turned
        // into null, so callers must check for null.
        try{
            return Utilities.array2hex(ExtensionValueParser.parseSubjectKeyIdentifierExtension(x509cert));
        }catch (Exception e){
            log.error("Error on find SubjectKeyId!", e);
            return null;
        }
    }

    /**
     * возвращает хеш в переданных данных
     */
    public static String getHash(byte[] data, String hashType) {
        try {
            MessageDigest md = MessageDigest.getInstance(hashType);
            byte[] digest = md.digest(data);
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < digest.length; i++) {
                // OR-ing with 0x100 forces three hex digits, and substring(1, 3) keeps the last
                // two with a leading zero. For example, byte 0x0A gives 0x10A, "10a", then "0a";
                // byte 0xF3 gives "1f3", then "f3".
                sb.append(Integer.toHexString((digest[i] & 0xFF) | 0x100).substring(1, 3));
            }
            return sb.toString();
        } catch(NoSuchAlgorithmException e){
            log.error(e.getMessage());
            return null;
        }
    }

    /**
     * возвращает тумбпринт сертификата
     */
    public static String SHA1ofX509cert(X509Certificate x509cert){
        try{
            // The thumbprint is SHA-1 over the certificate's encoded bytes, so it is 40 hex
            // characters.
            return getHash(x509cert.getEncoded(), "SHA1");
        } catch(CertificateEncodingException e){
            log.error(e.getMessage());
            return null;
        }
    }

    public static String digest(byte[] digest) throws IOException {
        StringBuffer hexString = new StringBuffer();
        for (int n = 0; n < digest.length; n++) {
            // This is the same hex step as getHash, where substring(1) drops only the leading 1.
            // For example, 0x05 becomes "105", then "05".
            hexString.append(Integer.toHexString((0xFF & digest[n]) | 0x100).substring(1));
        }
        log.debug("digest: "+hexString.toString());
        return hexString.toString();
    }

    /**
     * для сохранения файла по указанному пути
     */
    public static void saveFile(String filePath, byte[] content) throws IOException {
        try {
            Path path = Paths.get(filePath);
            // Files.write creates the file or truncates an existing one. Failures are logged here
            // and rethrown to the caller.
            Files.write(path, content);
        } catch (IOException e) {
            log.error("Error on save file " + filePath, e);
            throw e;
        }
    }
}

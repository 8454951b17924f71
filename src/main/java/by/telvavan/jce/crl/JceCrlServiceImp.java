/*
 * Keeps X.509 revocation lists as files under the user's home directory and a parsed copy in
 * localX509CRLs, loaded during construction. updateCrl downloads each URL, optionally through a
 * proxy. It parses the bytes, checks the signature against issuers from JceInitService's PKIX
 * parameters, and writes the file named from the issuer hash. It then reloads localX509CRLs from
 * disk. revokedListCrls and revokedCert read only that in-memory list, so they see new CRLs only
 * after an update. checkCrl rereads file metadata from disk on every call.
 */
package by.telvavan.jce.crl;

import by.avest.crypto.util.ByteArrayUtil;
import by.telvavan.jce.condition.OSValidator;
import by.telvavan.jce.domain.X509CRLData;
import by.telvavan.jce.init.JceInitService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CRLException;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509CertSelector;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import javax.security.auth.x500.X500Principal;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpStatus;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class JceCrlServiceImp implements JceCrlService {

	private static final Logger log = LoggerFactory.getLogger(JceCrlServiceImp.class);
	
	// <user.home>/.avpki
	private String PATH_AVPERSONAL_LINUX = System.getProperty("user.home") + File.separator + ".avpki";
	private String PATH_AVPERSONAL_CRL_LINUX = PATH_AVPERSONAL_LINUX + "/CA/crls";

	/**
	 * When true, downloadCRL sends every request through the host and port below.
	 */
	@Value("${jceprov.config.updatecrl.proxy:false}")
	private boolean updateCrlProxy;

	@Value("${jceprov.config.updatecrl.proxy.host:}")
	private String updateCrlProxyHost;

	/**
	 * Kept as a string and parsed in downloadCRL, so a non-numeric value throws
	 * NumberFormatException there.
	 */
	@Value("${jceprov.config.updatecrl.proxy.port:80}")
	private String updateCrlProxyPort;

	@Value("${jceprov.config.updatecrl.paths:}")
	private String updateCrlsPaths;

	@Autowired
	private JceInitService jceInitService;

	// списки, сохраненные на диске ранее, действуют с запуска
	private List<X509CRL> localX509CRLs = new File(PATH_AVPERSONAL_CRL_LINUX).isDirectory()
			? getLocalX509CRLsImpl(PATH_AVPERSONAL_CRL_LINUX) : new ArrayList<X509CRL>();

	@Override
	public List<X509CRLData> checkCrl() {
		// On Unix, a missing directory makes this throw NullPointerException; on other systems it
		// returns an empty list.
		return getLocalX509CRLDatasImpl(PATH_AVPERSONAL_CRL_LINUX);
	}

	@Override
	public List<X509CRLData> updateCrl(List<String> urls) throws CertificateException, CRLException {

		List<X509CRLData> crls = new ArrayList<>();
		// On systems other than Unix nothing is downloaded and an empty list is returned.
		if (OSValidator.isUnix()) {
			for (String url : urls) {
				// A failure on one URL is logged and the loop continues with the next URL.
				try {
					byte[] crlByte = downloadCRL(url);
					X509CRLData updateFile = updateCrlFileImpl(PATH_AVPERSONAL_CRL_LINUX, crlByte, url);
					// updateCrlFileImpl returns null when parsing, verification or the write
					// fails, so only CRLs that were stored are reported.
					if (updateFile != null) {
						crls.add(updateFile);
						log.debug("{}", updateFile);
					}
				} catch (Exception e) {
					log.error("Error update crl on " + url, e);
				}
			}
			// Reloads from disk even when every download failed. If the directory does not exist,
			// this call throws NullPointerException to the caller.
			localX509CRLs = getLocalX509CRLsImpl(PATH_AVPERSONAL_CRL_LINUX);
			log.info("CRL update completed.");
		} else {
			log.warn("Update CRLs not implemented. In the work.");
		}
		return crls;
	}

	@Override
	public List<String> revokedListCrls() throws NullPointerException {

		// Serials from all CRLs are concatenated, so a certificate listed in two CRLs appears
		// twice.
		List<String> revokeds = new ArrayList<>();
		localX509CRLs.forEach(x509CRL -> {
			Set<? extends X509CRLEntry> x509CRLEntrys = x509CRL.getRevokedCertificates();
			// a CRL without revoked entries returns null
			if (x509CRLEntrys == null) {
				return;
			}
			Iterator<? extends X509CRLEntry> iterator = x509CRLEntrys.iterator();
			while (iterator.hasNext()) {
				X509CRLEntry entry = iterator.next();
				// toString(16) gives lowercase hex without leading zeros, so serial 255 becomes
				// "ff".
				revokeds.add(entry.getSerialNumber().toString(16));
			}
		});
		log.info("Размер списка серийных номеров отозванных сертификатов: " + revokeds.size());
		return revokeds;
	}

	@Override
	public Boolean revokedCert(String serialNumber) {
		// The input is parsed as hex, so "FF" and "ff" both match serial 255; a non-hex string
		// throws NumberFormatException. An empty list gives false.
		return localX509CRLs.stream()
				.anyMatch(x509CRL -> x509CRL.getRevokedCertificate(new BigInteger(serialNumber, 16)) != null);
	}

	private X509CRLData updateCrlFileImpl(String directoryCrls, byte[] updateCrlbyte, String url) {

		try {
			X509CRLData x509CRLData = new X509CRLData();
			X509CRL updateX509CRL = loadX509CRL(new ByteArrayInputStream(updateCrlbyte));
			// Verification comes before the write, so bytes that fail the signature check never
			// reach the directory.
			verifyCrlSignature(updateX509CRL);
			// генерируем путь файла crl на нашей системе
			Path crlFile = Paths.get(directoryCrls, generateCRLFileName(updateX509CRL));

			// The file name depends only on the issuer, so a newer CRL from the same issuer
			// overwrites the older file.
			Files.write(crlFile, updateCrlbyte);

			log.trace("File {} updated.", crlFile);

			x509CRLData.setUrl(url);
			x509CRLData.setSize((long) updateCrlbyte.length);
			x509CRLData.setFile(crlFile.toString());
			// The updated time is the moment of writing, not the CRL's own thisUpdate.
			x509CRLData.setUpdated(LocalDateTime.now());
			x509CRLData.setIssuerDN(updateX509CRL.getIssuerDN().getName());
			x509CRLData.setThisUpdate(convertToLocalDateTime(updateX509CRL.getThisUpdate()));
			x509CRLData.setNextUpdate(convertToLocalDateTime(updateX509CRL.getNextUpdate()));
			return x509CRLData;
		} catch (GeneralSecurityException | IOException e) {
			log.error("Error on update CRL!", e);
		}
		return null;
	}

	/**
	 * Проверка подписи CRL ключом издателя из доверенных корней или хранилища сертификатов УЦ (AvCA).
	 */
	private void verifyCrlSignature(X509CRL crl) throws GeneralSecurityException {
		// Issuer certificates come from two places: every trust anchor and the matching
		// certificates from each CertStore. Each candidate whose subject equals the CRL issuer is
		// tried in turn.
		PKIXBuilderParameters params = jceInitService.getPKIXBuilderParameters();
		X509CertSelector issuerSelector = new X509CertSelector();
		issuerSelector.setSubject(crl.getIssuerX500Principal());
		List<Certificate> issuers = new ArrayList<>();
		params.getTrustAnchors().forEach(anchor -> issuers.add(anchor.getTrustedCert()));
		for (CertStore certStore : params.getCertStores()) {
			issuers.addAll(certStore.getCertificates(issuerSelector));
		}
		for (Certificate issuer : issuers) {
			if (issuerSelector.match(issuer)) {
				try {
					crl.verify(issuer.getPublicKey());
					// The first key that verifies the signature ends the search.
					return;
				} catch (GeneralSecurityException e) {
					log.trace("CRL is not signed by {}", issuerSelector.getSubject());
				}
			}
		}
		// Reached when no candidate has the issuer's subject or no candidate key verifies the
		// signature.
		throw new CRLException("CRL of " + crl.getIssuerX500Principal() + " is not signed by a trusted issuer!");
	}

	private LocalDateTime convertToLocalDateTime(Date dateToConvert) {
		// X509CRL.getNextUpdate returns null when the CRL has no nextUpdate field, and a null date
		// throws NullPointerException here.
		return dateToConvert.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
	}

	private List<X509CRLData> getLocalX509CRLDatasImpl(String pathToDirectory) {

		List<X509CRLData> listX509CRLData = null;
		if (OSValidator.isUnix()) {
			log.debug("директория с файлами crl: " + pathToDirectory);

			File aDirectory = new File(pathToDirectory);
			if (aDirectory.isDirectory()) {
				listX509CRLData = new ArrayList<>();
				Path dir = Paths.get(pathToDirectory);

				// The glob matches only names ending in ".crl". A file that fails to read or parse
				// is logged and skipped.
				try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir, "*.{crl}")) {
					for (Path crlFile : stream) {
						try {
							final X509CRL x509CRL = loadX509CRL(crlFile.toString());
							listX509CRLData.add(createX509CRLData(crlFile.toString(), x509CRL));
						} catch (Exception readError) {
							log.error(readError.getMessage());
						}
					}
				} catch (IOException e) {
					log.error(e.getMessage());
				}
			} else {
				throw new NullPointerException("ERROR! " + aDirectory + " - не является директорией!");
			}
		} else {
			log.warn("List<X509CRLData> not implemented. In the work.");
			// On systems other than Unix, an empty list is returned without reading the directory.
			listX509CRLData = new ArrayList<>();
		}
		return listX509CRLData;
	}

	public byte[] downloadCRL(String url) throws IOException {
		HttpGet request = new HttpGet(url);
		if (updateCrlProxy) {
			request.setConfig(RequestConfig.custom()
					.setProxy(new HttpHost(updateCrlProxyHost, Integer.parseInt(updateCrlProxyPort))).build());
		}
		// A new client is created and closed on every call, so no connection is reused between
		// URLs.
		try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
			try (CloseableHttpResponse response = httpClient.execute(request)) {
				int statusCode = response.getStatusLine().getStatusCode();
				if (statusCode == HttpStatus.SC_OK) {
					HttpEntity entity = response.getEntity();
					log.trace("download CRL successfully from {}", url);
					// The body is read fully into memory before the response and client are closed
					// by try-with-resources.
					return EntityUtils.toByteArray(entity);
				} else {
					// Any status other than 200 becomes an IOException, which updateCrl logs for
					// that URL.
					throw new IOException("ERROR download CRL from " + url + ", statusCode: " + statusCode);
				}
			}
		}
	}

	private X509CRLData createX509CRLData(String pathCrlFile, X509CRL x509CRL) throws IOException {
		File crlFile = new File(pathCrlFile);
		// File.lastModified returns 0 for a missing file, which gives the epoch in the default
		// zone.
		LocalDateTime dateModified = LocalDateTime
				.ofInstant(Instant.ofEpochMilli(crlFile.lastModified()), TimeZone.getDefault().toZoneId());

		// The source URL is unknown for files read from disk, so an empty string is stored.
		return new X509CRLData("", pathCrlFile, crlFile.length(), convertToLocalDateTime(x509CRL.getThisUpdate()),
				convertToLocalDateTime(x509CRL.getNextUpdate()), dateModified, x509CRL.getIssuerDN().getName());
	}

	private String generateCRLFileName(X509CRL crl) {
		try {
			// Вычисляем хеш имени издателя.
			MessageDigest md = MessageDigest.getInstance("SHA-1");

			X500Principal issuer = crl.getIssuerX500Principal();
			// The digest covers the DER encoding of the issuer name, so a given issuer always gets
			// the same file name.
			md.update(issuer.getEncoded());
			byte[] nameBlob = md.digest();

			// Берем несколько байт из хэша.
			byte[] result = new byte[4];
			// Only the first four of the twenty SHA-1 bytes are kept for the name.
			System.arraycopy(nameBlob, 0, result, 0, result.length);

			return ByteArrayUtil.toHexString(result) + ".crl"; //$NON-NLS-1$
		} catch (NoSuchAlgorithmException | IndexOutOfBoundsException e) {

			log.error("Error generate CRL name", e);
		}
		// On failure the name is empty, and the path then resolves to the directory itself.
		return "";
	}

	private X509CRL loadX509CRL(InputStream inputStream) throws CertificateException, CRLException, IOException {
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			return (X509CRL) cf.generateCRL(inputStream);
		} finally {
			// This method takes ownership of the stream and closes it even when parsing fails.
			inputStream.close();
		}
	}

	private X509CRL loadX509CRL(String crlFilePath) throws CertificateException, CRLException, IOException {
		try (InputStream inStream = new FileInputStream(crlFilePath)) {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			return (X509CRL) cf.generateCRL(inStream);
		}
	}

	private List<X509CRL> getLocalX509CRLsImpl(String pathToDirectory) {

		File crlDirectory = new File(pathToDirectory);
		if (crlDirectory.isDirectory()) {
			// A new list is returned each time, and callers replace localX509CRLs with it rather
			// than changing the old one.
			List<X509CRL> x509CRLs = new ArrayList<>();

			Path dir = Paths.get(pathToDirectory);
			try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir, "*.{crl}")) {
				for (Path crlFile : stream) {
					try {
						final X509CRL x509CRL = loadX509CRL(crlFile.toString());
						x509CRLs.add(x509CRL);
					} catch (Exception readError) {
						// A file that cannot be read or parsed is logged and left out; loading
						// continues with the remaining files.
						log.error("Error generate CRL file!", readError);
					}
				}
			} catch (IOException e) {
				log.error(e.getMessage());
			}
			log.debug("Список X509CRL в памяти обновлен.");
			return x509CRLs;
		} else {
			// Callers must check that the directory exists first, as the localX509CRLs initializer
			// does.
			throw new NullPointerException("ERROR! " + crlDirectory + " - не является директорией!");
		}
	}
}

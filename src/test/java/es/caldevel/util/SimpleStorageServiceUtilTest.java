/*
 * Runs SimpleStorageServiceUtil against an S3Proxy server backed by an in-memory jclouds blob
 * store. The utility reaches the server through the aws_s3_report and aws_s3_file settings, which
 * hold the connection JSON. The tests also read and write the store directly to check what the
 * utility did. The report setting is put in place before any test and removed, together with the
 * server, after all of them.
 */
package es.caldevel.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;
import org.jclouds.blobstore.domain.Blob;
import org.jclouds.blobstore.domain.BlobAccess;
import org.jclouds.blobstore.domain.StorageMetadata;
import org.jclouds.blobstore.options.ListContainerOptions;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.amazonaws.services.s3.model.S3VersionSummary;

import es.caldevel.TestSettings;
import stubs.GatewayStandIn;

class SimpleStorageServiceUtilTest {

	/**
	 * Connection JSON with the endpoint, bucket and directory left as placeholders; its key and
	 * secret match the credentials S3Proxy is built with.
	 */
	private static final String SPACE = "{\"key\":\"ak\",\"secretKey\":\"sk\",\"endPoint\":\"%s\",\"region\":\"us-east-1\","
			+ "\"bucket\":\"%s\",\"directory\":\"%s\"}";
	private static BlobStore store;
	private static S3Proxy s3;

	@BeforeAll
	static void startS3() throws Exception {
		// The "transient" provider keeps blobs in memory. The same store is shared by both tests
		// and by the versions handler.
		store = ContextBuilder.newBuilder("transient").credentials("id", "cred")
				.build(BlobStoreContext.class).getBlobStore();
		store.createContainerInLocation(null, "reports");
		store.createContainerInLocation(null, "files");
		// Port 0 lets the system pick a free port, which is read back with getPort once the server
		// reports STARTED.
		s3 = S3Proxy.builder().blobStore(store).endpoint(URI.create("http://127.0.0.1:0"))
				.awsAuthentication(AuthenticationType.AWS_V2_OR_V4, "ak", "sk").build();
		s3.start();
		while (!"STARTED".equals(s3.getState())) {
			Thread.sleep(20);
		}
		// An empty directory places report keys at the bucket root.
		TestSettings.set("aws_s3_report", String.format(SPACE, "http://127.0.0.1:" + s3.getPort(), "reports", ""));
	}

	@AfterAll
	static void stopS3() throws Exception {
		TestSettings.remove("aws_s3_report");
		TestSettings.remove("aws_s3_file");
		s3.stop();
	}

	@Test
	void uploadsAReportFindsItAndReadsItBack() throws Exception {
		File report = File.createTempFile("informe", ".csv");
		Files.writeString(report.toPath(), "id;total\n1;12.50\n");
		String key = SimpleStorageServiceUtil.getFileUUIDForAWSS3(report);
		// The generated key keeps the file's extension.
		assertTrue(key.endsWith(".csv"));

		assertEquals(key, SimpleStorageServiceUtil.uploadFileToS3(report, key));
		assertTrue(SimpleStorageServiceUtil.fileExistsInS3(key));
		// This is checked on the store itself: the uploaded blob is private.
		assertEquals(BlobAccess.PRIVATE, store.getBlobAccess("reports", key));
		assertFalse(SimpleStorageServiceUtil.fileExistsInS3("otro.csv"));
		File back = SimpleStorageServiceUtil.getFileFromS3(key);
		// The download comes back as a new temp file with the same extension.
		assertTrue(back.getName().endsWith(".csv"));
		assertEquals("id;total\n1;12.50\n", Files.readString(back.toPath()));
		report.delete();
		back.delete();
	}

	@Test
	void listsTheVersionsOfAFileUnderItsDirectoryAndDownloadsOne() throws Exception {
		// s3proxy has no ListObjectVersions: a stand-in answers it (and versioned GETs) from the same store,
		// an unversioned object having the version "null" as in S3
		store.putBlob("files", store.blobBuilder("docs/a.txt").payload("v1").build());
		try (GatewayStandIn versions = new GatewayStandIn()) {
			versions.handle("/files/", (request, approved) -> {
				Map<String, String> q = new HashMap<>();
				// Query values are URL-decoded, and a key with no "=" maps to an empty string.
				for (String kv : request.query().split("&")) {
					q.put(kv.split("=")[0], kv.contains("=") ? URLDecoder.decode(kv.split("=")[1], "UTF-8") : "");
				}
				// A versioned GET returns the stored content for the key after "/files/", whatever
				// version is asked for.
				if (q.containsKey("versionId")) {
					Blob blob = store.getBlob("files", request.path().substring("/files/".length()));
					return new GatewayStandIn.Reply(200, "text/plain", new String(blob.getPayload().openStream().readAllBytes()));
				}
				StringBuilder xml = new StringBuilder("<ListVersionsResult xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\">"
						+ "<Name>files</Name><IsTruncated>false</IsTruncated>");
				// Lists every key under the requested prefix, recursively, each reported as its
				// only and latest version.
				for (StorageMetadata m : store.list("files", ListContainerOptions.Builder.prefix(q.get("prefix")).recursive())) {
					xml.append("<Version><Key>").append(m.getName()).append("</Key><VersionId>null</VersionId>"
							+ "<IsLatest>true</IsLatest><Size>").append(m.getSize()).append("</Size></Version>");
				}
				return new GatewayStandIn.Reply(200, "application/xml", xml.append("</ListVersionsResult>").toString());
			});
			// With the directory "docs/", a lookup of "a.txt" is expected to find the key
			// "docs/a.txt".
			TestSettings.set("aws_s3_file", String.format(SPACE, versions.url(), "files", "docs/"));

			S3VersionSummary[] found = SimpleStorageServiceUtil.getVersionFromS3("a.txt");
			assertEquals(1, found.length);
			assertEquals("docs/a.txt", found[0].getKey());
			// When nothing matches, the result is an empty array rather than null.
			assertEquals(0, SimpleStorageServiceUtil.getVersionFromS3("b.txt").length);
			File back = SimpleStorageServiceUtil.downloadVersionFileFromS3(found[0].getKey(), found[0].getVersionId());
			assertEquals("v1", Files.readString(back.toPath()));
			back.delete();
		}
	}
}

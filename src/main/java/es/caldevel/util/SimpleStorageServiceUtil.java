/*
 * Wraps S3 object storage for the ticketing code. Each public operation reads a bucket
 * configuration from ConfiguracionTicketing, builds a new client through getS3Space, sends its
 * requests, and shuts the client down in a finally block. Uploads, plain downloads and existence
 * checks use the report configuration. Version listing and versioned downloads use the file
 * configuration, whose directory prefix is added only when listing versions. A failed client build
 * and I/O errors are logged and turned into null, false or empty results. Other SDK exceptions
 * from most requests still reach the caller.
 */
package es.caldevel.util;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectInputStream;
import com.amazonaws.services.s3.model.S3VersionSummary;
import com.amazonaws.services.s3.model.VersionListing;

import es.caldevel.datos.s3.S3SpaceConfiguration;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.UUID;

import org.apache.logging.log4j.Level;

public class SimpleStorageServiceUtil {

	/**
     * Log
     */
    private static final String LOG_CLASS_NAME = SimpleStorageServiceUtil.class.getSimpleName(); 
	
    /**
     * Catches any exception while building the client, including a null configuration, and returns
     * null instead of throwing, so every caller tests the result before use. The client signs with
     * the static key pair against the configured endpoint and region.
     */
    public static AmazonS3 getS3Space(final S3SpaceConfiguration s3SpaceConfiguration)
    {
    	AmazonS3 space = null;
		try
		{
			final AWSCredentialsProvider awscp = new AWSStaticCredentialsProvider(new BasicAWSCredentials(s3SpaceConfiguration.getKey(), s3SpaceConfiguration.getSecretKey()));			
			space = AmazonS3ClientBuilder.standard()
                             			.withCredentials(awscp)
                             			.withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(s3SpaceConfiguration.getEndPoint(), s3SpaceConfiguration.getRegion()))
                             			.build();
		}
		catch (final Exception e)
		{
			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, "getS3Space",  "Exception trying to get connection to S3 storage", LogTicketing.ActivityLog.GENERIC, null, null, null, null, null, null, e, null);			
		}
    	return space;
    }
    
    
	/**
	 * Returns fileUUID even when no client could be built, so the returned key does not prove the
	 * object was stored.
	 */
	public static String uploadFileToS3(final File file, final String fileUUID)
	{
		final S3SpaceConfiguration params = ConfiguracionTicketing.getInstance().getAwsS3Report();
		final AmazonS3 space	= getS3Space(params);
		
		if (space != null) {			
			try {
				space.putObject(params.getBucket(), fileUUID, file);
				// The private ACL is set in a second request after the upload, so a failure
				// between the two calls leaves the object stored with whatever ACL the bucket
				// gives by default.
				space.setObjectAcl(params.getBucket(), fileUUID, CannedAccessControlList.Private);
			} finally {
				space.shutdown();
			}
		} else {
			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, "uploadFileToS3",  "Exception trying to get space from S3 storage", LogTicketing.ActivityLog.GENERIC, null, null, null, null, null, null, null, null);						
		}
		return fileUUID;
	}
	
	
	
	/**
	 * Returns a temporary file holding the object from the report bucket. It returns null when no
	 * client exists or copying throws IOException; in that case any temporary file already created
	 * is deleted first.
	 */
	public static File getFileFromS3(String fileKey)
	{
		final S3SpaceConfiguration params = ConfiguracionTicketing.getInstance().getAwsS3Report();
		File temporalFile = null;
		final AmazonS3 space	= getS3Space(params);
		
		if (space != null) {		
			try {
				S3Object s3Object = space.getObject(params.getBucket(), fileKey);
				S3ObjectInputStream in = s3Object.getObjectContent();
				//primer parametro: información adicional al nombre del archivo
				//segundo parametro: extensión del archivo
				String tempFileUUID 		= s3Object.getKey();
				// Splits the key at its last dot. For example, "abc.pdf" gives dotIndex 3, prefix
				// "abc" and suffix ".pdf", while "abc" gives dotIndex -1 and an empty suffix.
				int dotIndex = tempFileUUID.lastIndexOf(".");
				
				// Se saca la extensión
				String ext = dotIndex >= 0 ? tempFileUUID.substring(dotIndex + 1) : "";
				// Si hay extensión se quita del nombre del fichero y se añade al punto al inicio
				if(!ext.isEmpty()) {
					tempFileUUID = tempFileUUID.substring(0, dotIndex);
					ext = "." + ext;
				}
				
				// createTempFile puts random characters between the prefix and the suffix, so the
				// local name only resembles the object key.
				temporalFile = File.createTempFile(tempFileUUID, !ext.isEmpty()? ext :"");				
				Files.copy(in, temporalFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				LogTicketing.log(Level.WARN, LOG_CLASS_NAME, "getFileFromS3",  " IO Exception trying to get a file from S3 storage", LogTicketing.ActivityLog.GENERIC, null, null, null, null, null, null, e, null);
				if (temporalFile != null) {
					temporalFile.delete();
					temporalFile = null;
				}
			} finally {
				space.shutdown();
			}								
		}		
		return temporalFile;
	}
	
	/**
	 * Prepends the configured directory to fileKey and lists versions under that prefix. A missing
	 * file configuration gives an empty array, while a failed client or a null listing gives null,
	 * so callers must handle both.
	 */
	public static S3VersionSummary[] getVersionFromS3(String fileKey) {
		
		final S3SpaceConfiguration spaceParams = ConfiguracionTicketing.getInstance().getAwsS3File(); 
		if(spaceParams!=null) {
	    	fileKey = spaceParams.getDirectory() + fileKey;
	    	
	    	final AmazonS3 space	= getS3Space(spaceParams);
    	
			if (space != null) {
				VersionListing listVersion;
				try {
					// The client is shut down before the listing is read, because the listing is
					// already held in memory.
					listVersion = space.listVersions(spaceParams.getBucket(), fileKey);
				} finally {
					space.shutdown();
				}
				if (listVersion != null) {
					List<S3VersionSummary> listSummaries = listVersion.getVersionSummaries();
					
					// When there are no summaries, this zero-length array is what gets returned
					// after the warning.
					S3VersionSummary[] s3versionArray = new S3VersionSummary[listSummaries.size()];
					if (!listSummaries.isEmpty()) {
						s3versionArray=listSummaries.toArray(s3versionArray);
					} else {
						LogTicketing.log(Level.WARN, LOG_CLASS_NAME, "getVersionFromS3",  " listSummaries isn't greater than zero", LogTicketing.ActivityLog.GENERIC, null, null, null, null, null);
					}		
					
					return s3versionArray;
				} else {
					LogTicketing.log(Level.WARN, LOG_CLASS_NAME, "getVersionFromS3",  "listVersion is null", LogTicketing.ActivityLog.GENERIC, null, null, null, null, null);					
					return null;				
				}

			} else {
				LogTicketing.log(Level.WARN, LOG_CLASS_NAME, "getVersionFromS3",  "space is null", LogTicketing.ActivityLog.GENERIC, null, null, null, null, null);
				return null;
			}	
		}
		else {
			return new S3VersionSummary[0];
		}
		
	}
	
	/**
	 * Fetches one version of key from the file bucket into a "downs3_*.tmp" file. The key is used
	 * as given, without the directory prefix. Any exception, or a null bucket, key or version,
	 * gives null.
	 */
	public static File downloadVersionFileFromS3(String key, String versionId) {
		
		final S3SpaceConfiguration spaceParams= ConfiguracionTicketing.getInstance().getAwsS3File();
		File tempFile = null;
		final AmazonS3 space	= getS3Space(spaceParams);
		
		if (space != null) {	
			GetObjectRequest getObjectRequest = new GetObjectRequest(spaceParams.getBucket(), key, versionId);
			// When any of bucket, key or version id is null, the request is never sent.
			if (getObjectRequest.getBucketName() != null && getObjectRequest.getKey() != null && getObjectRequest.getVersionId() != null ) {	
				try {
					S3Object s3object = space.getObject(getObjectRequest);
				    
				    S3ObjectInputStream input = s3object.getObjectContent();
				    tempFile = File.createTempFile("downs3_",".tmp");
				    Files.copy(input, tempFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
					return tempFile;
				} catch (Exception e) {					
					LogTicketing.log(Level.WARN, LOG_CLASS_NAME, "downloadVersionFileFromS3",  " IO Exception trying to download a file from S3 storage", LogTicketing.ActivityLog.GENERIC, null, null, null, null, null, null, e, null);
					if (tempFile != null) {
						tempFile.delete();
						tempFile = null;
					}
				} finally {
					space.shutdown();
				}
				
			} else {
				// The client is closed here because the try block with its finally is skipped on
				// this path.
				space.shutdown();
			}
		}
		return tempFile;
	}
	
		/**
		 * Returns false both for a missing object and for a client that could not be built, so the
		 * two cases look the same to callers.
		 */
		public static Boolean fileExistsInS3(String fileKey)
	{
		Boolean bExists = false;
		final S3SpaceConfiguration params = ConfiguracionTicketing.getInstance().getAwsS3Report();
		final AmazonS3 space	= getS3Space(params);
		
		if (space != null) {		
			try {
				bExists = space.doesObjectExist(params.getBucket(), fileKey);
			} finally {
				space.shutdown();
			}
		} else {
			LogTicketing.log(Level.WARN, LOG_CLASS_NAME, "getFileFromS3",  " IO Exception trying to get a file from S3 storage", LogTicketing.ActivityLog.GENERIC, null, null, null, null, null, null, null, null);
		}		
		return bExists;
	}
	
	/**
	 * Keeps the text from the last dot onward as the extension. For example, "report.final.pdf"
	 * gives i = 12 and the suffix ".pdf". Names with no dot, or with their only dot at index 0
	 * such as ".env", get no extension.
	 */
	public static String getFileUUIDForAWSS3(File file) {
		String extension = "";
        int i = file.getName().lastIndexOf('.');

        if (i > 0) {
            extension = file.getName().substring(i);
        }

		StringBuilder sb = new StringBuilder();
        sb.append(UUID.randomUUID().toString()).append(extension);

		return sb.toString();
	}
}

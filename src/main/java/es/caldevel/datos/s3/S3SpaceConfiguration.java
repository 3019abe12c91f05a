package es.caldevel.datos.s3;

import java.io.Serializable;

/**
 * Datos de acceso a un espacio S3, leidos en JSON de la configuracion (aws_s3_file, aws_s3_report).
 */
public class S3SpaceConfiguration implements Serializable {

	private static final long serialVersionUID = -5528101617296880231L;

	private String key;
	private String secretKey;
	private String endPoint;
	private String region;
	private String bucket;
	private String directory;

	public String getKey() {
		return key;
	}

	public String getSecretKey() {
		return secretKey;
	}

	public String getEndPoint() {
		return endPoint;
	}

	public String getRegion() {
		return region;
	}

	public String getBucket() {
		return bucket;
	}

	public String getDirectory() {
		return directory;
	}
}

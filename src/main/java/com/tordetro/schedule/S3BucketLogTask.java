/*
 * Copies a local log file into an S3 bucket incrementally, treating the stored object as a mirror
 * of the file. Every run first calls initialize, which loads settings from classpath property
 * files, fetches this node's bucket, folder and encrypted keys from an account endpoint, and
 * builds the S3 client once. appendObject then makes sure the remote object exists and compares
 * its length with the local file. It uploads either the new tail joined to the existing content
 * or, when the local file is shorter, the whole file. run covers the active log file; run(File)
 * follows the same path with the file's own name as key.
 */
package com.tordetro.schedule;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectInputStream;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.amazonaws.util.IOUtils;
import com.tordetro.logger.CustomLogger;
import com.tordetro.model.SawsAddress;
import com.tordetro.util.CryptographicUtil;
import com.tordetro.util.FileUtil;
import com.tordetro.util.PropsWithPlaceholderUtil;
import com.tordetro.util.SelfSignedHttps;
import com.tordetro.util.TLSHttpsRequestor;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.SequenceInputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class S3BucketLogTask {

	private static final CustomLogger logger = CustomLogger.getLogger(S3BucketLogTask.class);

	// End-point url read from property file
	private String getAccountUrl;
	/**
	 * Selects the HTTP client in getCurrentSawsAddress: "caSigned" (any case) uses the TLS
	 * requestor and any other value the self-signed one; null makes the lookup return null.
	 */
	private String httpsHandShakeCert;
	
	// Read the AWS key and S3 bucket together with key
	private String S3_ACCESS_KEY  ;
	private String S3_SECRET_KEY  ;
	private String BUCKET_NAME    ;
	// Update before calling
	private String BUCKET_KEY     ;
	// Date format read from properties
	private String S3_LOG_DIRECTORY_DATE_FORMAT;
	/**
	 * Path of the active log file, taken from the log4j rolling-policy setting; run uploads this
	 * file.
	 */
	private String currentLogFile;
	// folder separator
	private static final String SUFFIX = "/";
	/**
	 * Prefix for every object key, built in initialize as log folder/account id/node name; while
	 * it is empty, keys start with "/".
	 */
	private String folderName    = "";

	/**
	 * Cached across calls: a null result (failed lookup) is fetched again on the next run, while a
	 * successful one is kept for the lifetime of this object.
	 */
	private SawsAddress sawsAddress;
	private AWSCredentials credentials;
	private AmazonS3Client s3client; 

	public void initialize() throws FileNotFoundException, IOException {

		initProps();

		if(sawsAddress == null) {
			sawsAddress = getCurrentSawsAddress();
		}

		if(sawsAddress != null) {
			// Keys are replaced only when the response carries them; otherwise the values from an
			// earlier run stay.
			S3_ACCESS_KEY = sawsAddress.getS3AccessKey() != null ? CryptographicUtil.decrypt(sawsAddress.getS3AccessKey()) : S3_ACCESS_KEY;
			S3_SECRET_KEY = sawsAddress.getS3SecretKey() != null ? CryptographicUtil.decrypt(sawsAddress.getS3SecretKey()) : S3_SECRET_KEY;
			folderName = sawsAddress.getSawsLogFolder() + SUFFIX + sawsAddress.getAccountId() + SUFFIX + sawsAddress.getSawsName();
			BUCKET_NAME = sawsAddress.getBucketName();
		}

		// Credentials and client are built once from the first available keys; later key changes
		// don't rebuild them.
		if(credentials == null && S3_ACCESS_KEY != null && S3_SECRET_KEY != null) {
			credentials = new BasicAWSCredentials(S3_ACCESS_KEY, S3_SECRET_KEY);
		}

		if(s3client == null && credentials != null) {
			s3client = new AmazonS3Client(credentials);
			// s3.endpoint: an S3-compatible store instead of AWS (empty: AWS)
			String endpoint = FileUtil.getPropertyWithDefault("s3.endpoint", "");
			if(!endpoint.isEmpty()) {
				s3client.setEndpoint(endpoint);
				s3client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
			}
		}

		Date currentDate = new Date();
		String s3DateFormat = new SimpleDateFormat(S3_LOG_DIRECTORY_DATE_FORMAT).format(currentDate);

		// With a format of yyyyMMdd the key is SAWS_ plus eight digits plus .log, so a new object
		// starts whenever the formatted date changes.
		BUCKET_KEY = "SAWS_" + s3DateFormat + ".log";
	}

	public void initProps() throws FileNotFoundException, IOException {

		ClassLoader classLoader = getClass().getClassLoader();

		PropsWithPlaceholderUtil appProps  = getFileProperties(classLoader.getResourceAsStream("application.properties"));

		PropsWithPlaceholderUtil log4jProps = getFileProperties(classLoader.getResourceAsStream("log4j-custom.properties"));

		PropsWithPlaceholderUtil s3Props  = getFileProperties(classLoader.getResourceAsStream("aws-s3.properties"));
		
		PropsWithPlaceholderUtil urlsProps  = getFileProperties(classLoader.getResourceAsStream("polling-urls.properties"));

		getAccountUrl = urlsProps.getString("get.user.account.id");
		
		httpsHandShakeCert = appProps.getString("httpsHandShakeCert");
		S3_LOG_DIRECTORY_DATE_FORMAT = s3Props.getString("s3.logs.file.date.format");
		currentLogFile = log4jProps.getString("log4j.appender.logfile.rollingPolicy.ActiveFileName");

	}

	/**
	 * Despite the parameter name, this overload opens a file-system path through FileInputStream,
	 * not a classpath resource.
	 */
	public static PropsWithPlaceholderUtil getFileProperties(String propsClassPath) throws FileNotFoundException, IOException {

		PropsWithPlaceholderUtil appProps   = new PropsWithPlaceholderUtil();
		appProps.load(new FileInputStream(propsClassPath));
		return appProps;
	}

	public static PropsWithPlaceholderUtil getFileProperties(InputStream is) throws FileNotFoundException, IOException {

		PropsWithPlaceholderUtil appProps   = new PropsWithPlaceholderUtil();
		appProps.load(is);
		return appProps;
	}

	/**
	 * Runner which will push the current app log file to S3.
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public void run() throws FileNotFoundException, IOException {

		initialize();
		if(sawsAddress != null) {
			// Uploads only after the account lookup succeeded; without it, bucket and folder are
			// unknown and nothing is sent.
			appendObject(s3client, currentLogFile, BUCKET_NAME, BUCKET_KEY);
		}
	}

	/**
	 * Running by passing the specific file, which is pushed to S3 under its own file name.
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public void run(File file) throws FileNotFoundException, IOException {

		initialize();
		if(sawsAddress != null) {
			String filePath = file.getPath();
			String fileName = filePath;
			// Strips directories so the base name becomes the key: with separator "/",
			// "logs/old/app.log" becomes "app.log".
			int dirIdx = fileName.lastIndexOf(File.separator);
			String oldBucketKey = BUCKET_KEY;
			if(dirIdx > -1) {
				fileName = fileName.substring(dirIdx+1);
			}
			// BUCKET_KEY is swapped for this upload and restored afterwards. initialize recomputes
			// it on every run, so an exception that skips the restore affects the field only until
			// the next run.
			BUCKET_KEY = fileName;
			appendObject(s3client, filePath, BUCKET_NAME, BUCKET_KEY);
			BUCKET_KEY = oldBucketKey;
		}
	}

	public SawsAddress getCurrentSawsAddress() {

		String token = FileUtil.getAPIkey();
		SawsAddress sawsAddress = null;
		if(httpsHandShakeCert == null) {
			return null;
		}
		String responseString = "caSigned".equalsIgnoreCase(httpsHandShakeCert) ? TLSHttpsRequestor.executeGet(getAccountUrl, new Object[]{token}, new Object[]{"token"}) : SelfSignedHttps.executeGetRequest(getAccountUrl, new Object[]{token}, new Object[]{"token"});
		// A null or empty body, or one containing the service's error marker, counts as no
		// address.
		if(responseString == null || responseString.length() <= 0 || responseString.contains("TordeTro Error")) {
			return null;
		}

		try {
			// A body that doesn't map to SawsAddress is printed, and the method returns null.
			sawsAddress = new ObjectMapper().readValue(responseString, SawsAddress.class);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return sawsAddress;
	}

	public void appendObject(AmazonS3 s3client, String filePath, String bucketName, String bucketKey) throws FileNotFoundException, IOException {

		S3Object s3Object = getS3Object(s3client, bucketName, bucketKey);
		File file = new File(filePath);

		S3ObjectInputStream objectContent = s3Object.getObjectContent();

		ObjectMetadata s3ObjectMetadata = s3Object.getObjectMetadata();
		long s3ObjectLength = s3ObjectMetadata.getContentLength();

		// Worked example: with a 100-byte object and a 150-byte file, the chunk is bytes 100–149
		// (50 bytes). A 40-byte file gives all 40 bytes, and a 100-byte file gives an empty chunk,
		// so nothing is uploaded.
		byte[] appendableBytes      = getStreamChunkFromStream(file, s3ObjectLength);

		InputStream appendableStream = new ByteArrayInputStream(appendableBytes);

		if(appendableBytes.length > 0) {

			ObjectMetadata metadata = new ObjectMetadata();
			metadata.setContentLength(0);

			InputStream finalStream = null;

			// If the file is shorter than the object, the object is overwritten with the whole
			// file. If it is longer, the existing object content is streamed first, followed by
			// the new tail, declaring 100 + 50 = 150 bytes in the example above.
			if(file.length() < s3ObjectLength) {
				metadata.setContentLength(appendableBytes.length);
				finalStream = appendableStream;
			} else if(file.length() > s3ObjectLength) {
				metadata.setContentLength(appendableBytes.length + s3ObjectLength);
				finalStream = new SequenceInputStream(objectContent, appendableStream);
			}

			if(appendableBytes.length != s3ObjectLength) {

				String fileName = folderName + SUFFIX + bucketKey;

				PutObjectRequest request = new PutObjectRequest(bucketName, fileName, finalStream, metadata);
				s3client.putObject(request);
			}
		}

		// Closed only after putObject has consumed objectContent through the SequenceInputStream.
		s3Object.close();
	}

	public byte[] getStreamChunkFromStream(File file, Long s3ObjectLength) throws IOException {

		InputStream is = new FileInputStream(file);
		byte[] bs = getStreamBytes(is);

		int startIndex = s3ObjectLength.intValue();
		byte[] finalBytes = new byte[]{};

		if(bs.length > startIndex) {
			// the bytes past the object's length, as they are: the object stays a copy of the file
			finalBytes = Arrays.copyOfRange(bs, startIndex, bs.length);
		} else if(bs.length < startIndex) {
			finalBytes = bs;
		}

		return finalBytes;
	}

	public InputStream getStreamWithNewLineAtEnd(InputStream is) throws IOException {

		// available() is only an estimate of the bytes readable without blocking. A stream
		// reporting exactly 1 is returned unchanged; any other stream gets a newline appended
		// after its content.
		int size = is.available();
		if(1 == size) {
			return is;
		}
		byte[] newLine = "\n".getBytes();
		return new SequenceInputStream(is, new ByteArrayInputStream(newLine));
	}

	/**
	 * The result is appendWith's bytes followed by the file's bytes past appendWith's length:
	 * appendWith "abc" and file "abXYZ" give "abcYZ". The file must be at least as long as
	 * appendWith, or copyOfRange throws.
	 */
	public byte[] getBytesChunkFromStream(File file, InputStream appendWith) throws IOException {

		InputStream is = new FileInputStream(file);
		byte[] bs = getStreamBytes(is);

		byte[] bs1 = getStreamBytes(appendWith);

		int startIndex = bs1.length;
		byte[] appendable = Arrays.copyOfRange(bs, startIndex, bs.length);
		byte[] finalBytes = new byte[appendable.length + bs1.length];

		System.arraycopy(bs1, 0, finalBytes, 0, bs1.length);
		System.arraycopy(appendable, 0, finalBytes, bs1.length, appendable.length);

		return finalBytes;
	}

	public InputStream getByteStream(byte[] buf) {

		return new ByteArrayInputStream(buf);
	}

	public byte[] getStreamBytes(InputStream is) throws IOException {

		return IOUtils.toByteArray(is);
	}

	public int getStreamLength(InputStream is) throws IOException {

		byte[] bs = getStreamBytes(is);
		return bs.length;
	}

	/**
	 * Lines are joined without separators, so "a\nb" becomes "ab".
	 */
	public String getStreamText(InputStream is) throws IOException {

		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line= null;
		do {
			line = reader.readLine();
			if(line != null) {
				sb.append(line);
			}
		} while(line != null);

		return sb.toString();
	}

	/**
	 * Makes sure the object exists before reading it. When it is missing, a folder marker and an
	 * empty object are written, existence is checked again, and one more empty upload is made if
	 * it is still missing. doesS3ObjectExist reports false on any exception, so a failed check
	 * also leads to an empty upload at this key.
	 */
	public S3Object getS3Object(AmazonS3 s3client, String bucketName, String bucketKey) {

		String fileName = folderName + SUFFIX + bucketKey;

		boolean isObjectExist = doesS3ObjectExist(s3client, bucketName, bucketKey, fileName);

		if(!isObjectExist) {
			createFolder(s3client, bucketName, folderName);
			uploadEmptyFile(s3client, bucketName, fileName);
		}

		isObjectExist = doesS3ObjectExist(s3client, bucketName, bucketKey, fileName);

		if(!isObjectExist) {
			uploadEmptyFile(s3client, bucketName, fileName);
		}

		GetObjectRequest objectRequest = new GetObjectRequest(bucketName, fileName);

		S3Object s3Object = s3client.getObject(objectRequest);

		return s3Object;
	}

	public void uploadFile(AmazonS3 s3client, String bucketName, String fileName, File file) {

		s3client.putObject(new PutObjectRequest(bucketName, fileName, file));
	}

	public void deleteFile(AmazonS3 s3client, String bucketName, String fileName) {

		s3client.deleteObject(bucketName, fileName);
	}

	public void createFolder(AmazonS3 s3client, String bucketName, String folderName) {

        // create meta-data for your folder and set content-length to 0
		ObjectMetadata metadata = new ObjectMetadata();
		metadata.setContentLength(0);

        // create empty content
		InputStream emptyContent = new ByteArrayInputStream(new byte[0]);

        // create a PutObjectRequest passing the folder name suffixed by /
		PutObjectRequest putObjectRequest = new PutObjectRequest(bucketName,
				folderName + SUFFIX, emptyContent, metadata);

        // send request to S3 to create folder
		s3client.putObject(putObjectRequest);
	}

	public void uploadEmptyFile(AmazonS3 s3client, String bucketName, String fileName) {

		ObjectMetadata metadata = new ObjectMetadata();
		metadata.setContentLength(0);
		InputStream emptyContent = new ByteArrayInputStream(new byte[0]);
		PutObjectRequest putObjectRequest = new PutObjectRequest(bucketName, fileName, emptyContent, metadata);
		s3client.putObject(putObjectRequest);
	}

	public void deleteBucket(AmazonS3 s3client, String bucketName) {

		s3client.deleteBucket(bucketName);
	}

	/**
	 * Deletes every object in one listing page (at most 1000 keys) under the folderName prefix,
	 * then the key folderName itself.
	 */
	public void deleteFolder(String bucketName, String folderName, AmazonS3 client) {

		List<S3ObjectSummary> fileList = 
				client.listObjects(bucketName, folderName).getObjectSummaries();
		for (S3ObjectSummary file : fileList) {
			client.deleteObject(bucketName, file.getKey());
		}
		client.deleteObject(bucketName, folderName);
	}
	
	/**
	 * Checks fileName only; any exception is logged and reported as false.
	 */
	public boolean doesS3ObjectExist(AmazonS3 s3client, String bucketName, String bucketKey, String fileName) {
		
		try{
			return s3client.doesObjectExist(bucketName, fileName);
		}catch(Exception e){
			logger.error("Exception: ", e);
		}
		return false;
	}
}

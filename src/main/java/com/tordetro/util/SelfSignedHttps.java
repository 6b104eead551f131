/*
 * Provides HTTP client helpers that send GET and form-encoded POST requests over TLSv1.2, and that
 * download a response body to a temporary file. Each request goes through one lazily built, pooled
 * CloseableHttpClient. That client trusts server certificates found in the embedded Jetty
 * keystore. Query strings and form bodies are built by pairing a names collection with a values
 * collection index by index. handleResponse turns a 2xx reply into its body text and any other
 * reply into an exception, and the public methods catch that exception and return null.
 * getRequestData reads the body of an incoming servlet request as text.
 */
package com.tordetro.util;

import com.tordetro.initializer.EmbeddedJetty;
import com.tordetro.logger.CustomLogger;
import com.tordetro.services.SawsUpgradeService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;

public class SelfSignedHttps {

	private static final CustomLogger logger = CustomLogger.getLogger(SelfSignedHttps.class);

    /**
     * Sends one sample form POST with four fields to a local HTTPS endpoint, using the shared
     * client and the default POST timeout.
     */
    public static void main(String[] args) {
      
        executePostRequest("https://localhost:8443/TORDETRO/webserviceApi/writeBackPartTwo",
        		 Arrays.asList("3123","1231","123","12312"),Arrays.asList("transactionId","testId","userId","token"));
    }

    
    /**
     * Streams a GET response into SawsUpgradeService.TEMP_SAWS_FILE one byte at a time, printing
     * progress as it goes. It returns "SUCCESS" after the file is written, and null for a
     * non-accepted status or any exception.
     */
    public static String downloadFile(String url, Object[] parameterValues, Object[] parametersName) {

    	HttpGet httpGet = new HttpGet(url);
    	List<NameValuePair> parameters = new ArrayList<NameValuePair>();

		try {
			StringBuilder requestUrl = new StringBuilder(url);
			// Names and values are matched by position, so parametersName needs at least as many
			// entries as parameterValues. For example, names ["id","page"] with values [7, 2]
			// produce "?id=7&page=2".
			if (parameterValues!=null && parameterValues.length > 0) {
				for (int i = 1; i <= parameterValues.length; i++) {
					parameters.add(new BasicNameValuePair(parametersName[i-1].toString(), parameterValues[i-1].toString()));
				}
				String querystring = URLEncodedUtils.format(parameters, "utf-8");
				
				requestUrl.append("?");
				requestUrl.append(querystring);
				httpGet = new HttpGet(requestUrl.toString());
			}
			
			// The timeout is in milliseconds, and the default 1800000 is 30 minutes. A non-numeric
			// property makes Integer.valueOf throw, which the catch below turns into a null
			// return.
			Integer requestTimeout = Integer.valueOf(FileUtil.getPropertyWithDefault("request.timeout.get", "1800000"));
			if(requestTimeout != null) {
				httpGet.setConfig(getRequestConfig(requestTimeout));
			}
			

			CloseableHttpResponse response = getCloseableHttpClient().execute(httpGet);
			int status = response.getStatusLine().getStatusCode();

			HttpEntity entity = null;
			
			// Accepts codes 200 through 300 inclusive. Any other code falls through to release the
			// connection and return null.
			if (status >= HttpStatus.SC_OK && status <= 300) {
				entity = response.getEntity();
				
				InputStream is = entity.getContent();
				long totalSize = entity.getContentLength();
				
				File outputFile = new File(SawsUpgradeService.TEMP_SAWS_FILE);
	            FileOutputStream fos = new FileOutputStream(outputFile);
	            
	            System.out.println("Downloading...");
	            int inByte;
	           
	            
	            // The percentage uses the file's size on disk. An unbuffered FileOutputStream
	            // writes each byte straight to the file, so the size grows with each pass.
	            while((inByte = is.read()) != -1) {
	                fos.write(inByte);
	                // ---------------------display the progresss------------------------//
	                double newPercentage = getPercentage(totalSize,outputFile.length());//call the method getpersentage()
	    			newPercentage = Util.roundDouble(newPercentage, 2);
	    			printAbsolutePercentage(newPercentage);

	            }
				 is.close();
		         fos.close();
		         return "SUCCESS";
	           
			}
			// Reading the entity to its end lets the pooled connection be reused by later
			// requests.
			EntityUtils.consumeQuietly(response.getEntity());
		    
        } catch (Exception e) {
            logger.error("Exception:", e);
            e.printStackTrace();
        }

        return null;
    }
    
    /**
     * Does the same download as downloadFile, but copies in 32 KB blocks and prints no progress,
     * only a completion line.
     */
    public static String downloadFileNew(String url, Object[] parameterValues, Object[] parametersName) {

		
		logger.info("downloadingFile ........."+ url);
		
        String responseString = null;
        List<NameValuePair> getParameters = new ArrayList<NameValuePair>();
        
        try {
        	
        	StringBuilder requestUrl = new StringBuilder(url);
			if (parameterValues!=null && parameterValues.length > 0) {
				for (int i = 1; i <= parameterValues.length; i++) {
					getParameters.add(new BasicNameValuePair(parametersName[i-1].toString(), parameterValues[i-1].toString()));
				}

				String querystring = URLEncodedUtils.format(getParameters, "utf-8");
				requestUrl.append("?");
				requestUrl.append(querystring);
			}

			System.out.println("Downloading...");

			HttpGet httpget = new HttpGet(requestUrl.toString());

			Integer requestTimeout = Integer.valueOf(FileUtil.getPropertyWithDefault("request.timeout.get", "1800000"));
			if(requestTimeout != null) {
				httpget.setConfig(getRequestConfig(requestTimeout));
			}
			
			CloseableHttpResponse response = getCloseableHttpClient().execute(httpget);
			
			int status = response.getStatusLine().getStatusCode();

			HttpEntity entity = null;
			
			if (status >= HttpStatus.SC_OK && status <= 300) {
				entity = response.getEntity();
				InputStream is = entity.getContent();

				File outputFile = new File(SawsUpgradeService.TEMP_SAWS_FILE);
				FileOutputStream fos = new FileOutputStream(outputFile);
				int read = 0;

				byte[] buffer = new byte[32768];

				// read returns -1 at end of stream, which ends the loop. A read of 0 would also
				// end it.
				while ((read = is.read(buffer)) > 0) {
					fos.write(buffer, 0, read);
				}

				fos.close();
				is.close();
				
				System.out.println("Download Complete..."+ SawsUpgradeService.TEMP_SAWS_FILE);
				return "SUCCESS";
			}
			
			EntityUtils.consumeQuietly(response.getEntity());
			logger.debug("Request Compelet ......... Status" + status);
			
			
        } catch (Exception e) {
        	logger.error(e.getMessage());
            e.printStackTrace();
        }			
	        
        // responseString is not assigned on any path here, so a non-accepted status or an
        // exception returns null.
        return responseString;

    }
    


	/**
	 * Gives value as a percentage of total. For example, 500 of 2000 bytes gives 25.0.
	 */
	private static Double getPercentage(Long total, Long value) {
		Double result  = (value.doubleValue() / total.doubleValue()) * 100.0;
		return result;
	}
	
	/**
	 * Prints only when the digits after the decimal point parse to zero, so whole percentages show
	 * and fractional ones stay silent. For example, 25.0 prints "25.0%", while 25.5 leaves the
	 * fractional part "5" and prints nothing.
	 */
	private static void printAbsolutePercentage(double value) {
		String valStr = String.valueOf(value);
		String valDecimal =valStr.substring(valStr.indexOf(".") +1, valStr.length());
		double valDouble =  Double.parseDouble(valDecimal);
		
		if(valDouble == 0) {
		    System.out.println(String.valueOf(value)+"%");
		}
	}
    
    /**
     * Delegates with a null API key.
     */
    public static String executeGetRequest(String url, Object[] parameterValues, Object[] parametersName) {
    	
        return executeGetRequest(url,parameterValues,parametersName,null);

    }
    
    /**
     * Returns the body of a 2xx reply as a string. It returns null when the reply has no entity,
     * when the status is not 2xx, or when the request fails.
     */
    public static String executeGetRequest(String url, Object[] parameterValues, Object[] parametersName, String API_KEY) {

		
		logger.info("Polling ........."+ url);
		
        String responseString = null;
        List<NameValuePair> getParameters = new ArrayList<NameValuePair>();
        
        try {
        	
        	StringBuilder requestUrl = new StringBuilder(url);
			if (parameterValues!=null && parameterValues.length > 0) {
				for (int i = 1; i <= parameterValues.length; i++) {
					getParameters.add(new BasicNameValuePair(parametersName[i-1].toString(), parameterValues[i-1].toString()));
				}

				String querystring = URLEncodedUtils.format(getParameters, "utf-8");
				requestUrl.append("?");
				requestUrl.append(querystring);
			}
        
			HttpGet httpget = new HttpGet(requestUrl.toString());	
			
			
			// The key goes in the x-api-key header, set before the timeout config and the call to
			// execute.
			httpget.setHeader("x-api-key",API_KEY);
			Integer requestTimeout = Integer.valueOf(FileUtil.getPropertyWithDefault("request.timeout.get", "1800000"));
			if(requestTimeout != null) {
				httpget.setConfig(getRequestConfig(requestTimeout));
			}

			CloseableHttpResponse response = getCloseableHttpClient().execute(httpget);
			responseString = handleResponse(response);
			
			logger.info("Request Compelet .........");
			
        } catch (Exception e) {
        	logger.error(e.getMessage());
            e.printStackTrace();
        }
        return responseString;

    }

	/**
	 * Applies one millisecond value to three limits: opening the connection, leasing a connection
	 * from the pool, and waiting between data packets.
	 */
	public static RequestConfig getRequestConfig(int requestTimeout) {
		return RequestConfig.custom().
				setConnectTimeout(requestTimeout).
				setConnectionRequestTimeout(requestTimeout).
		        setSocketTimeout(requestTimeout).
		        build();
	}
    
    /**
     * Sends the paired names and values as a url-encoded form body. When parameterValues is null
     * or empty, no body is attached.
     */
    public static String executePostRequest(String url, List<String> parameterValues,List<String> parametersName) {


    	logger.info("Posting to ........."+ url);
    	
		String responseString = null;
		List<NameValuePair> postParameters = new ArrayList<NameValuePair>();

		try {
			HttpPost httppost = new HttpPost(url);

			if (parameterValues!=null && parameterValues.size() > 0) {

				for (int i = 1; i <= parameterValues.size(); i++) {
					postParameters.add(new BasicNameValuePair(parametersName.get(i-1), parameterValues.get(i-1)));
				}
				httppost.setEntity(new UrlEncodedFormEntity(postParameters));
			}

			// POST timeouts come from their own property, separate from the GET setting.
			Integer requestTimeout = Integer.valueOf(FileUtil.getPropertyWithDefault("request.timeout.post", "1800000"));
			if(requestTimeout != null) {
				httppost.setConfig(getRequestConfig(requestTimeout));
			}
			
			CloseableHttpResponse response = getCloseableHttpClient().execute(httppost);

			responseString = handleResponse(response);

		} catch (Exception e) {
			logger.error(e.getMessage());
			e.printStackTrace();
		}

		return responseString;

	}
    
    /**
     * Behaves like the three-argument form, and also sends API_KEY in the x-api-key header.
     */
    public static String executePostRequest(String url, List<String> parameterValues,List<String> parametersName,String API_KEY) {
    	
		
		logger.info("Posting to ........."+ url);
		
        String responseString = null;
        List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
        
        try{
        	
        	 HttpPost httppost = new HttpPost(url);
        	 
			if (parameterValues!=null && parameterValues.size() > 0) {
				
				for (int i = 1; i <= parameterValues.size(); i++) {
					postParameters.add(new BasicNameValuePair(parametersName.get(i-1), parameterValues.get(i-1)));
				}
				httppost.setEntity(new UrlEncodedFormEntity(postParameters));
			}

			Integer requestTimeout = Integer.valueOf(FileUtil.getPropertyWithDefault("request.timeout.post", "1800000"));
			if(requestTimeout != null) {
				httppost.setConfig(getRequestConfig(requestTimeout));
			}

			httppost.setHeader("x-api-key",API_KEY);
			
			CloseableHttpResponse response = getCloseableHttpClient().execute(httppost);
            responseString = handleResponse(response);

        } catch (Exception e) {
        	logger.error(e.getMessage());
            e.printStackTrace();
        }
        return responseString;
	}

	/**
	 * Returns null without sending anything when either credential is null or empty.
	 */
	public static String executeLoginRequest(String url, String emailAddress, String password) {


		logger.debug("SAWS login........."+ url);
		
        String responseString = null;
        List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
        
        if(!Util.isNullOrEmpty(emailAddress)  && !Util.isNullOrEmpty(password)){
           try{
             	
        	 HttpPost httppost = new HttpPost(url);
        	 
			// Both credentials pass through CryptographicUtil.encrypt before they become form
			// fields.
			postParameters.add(new BasicNameValuePair("emailAddress", CryptographicUtil.encrypt(emailAddress)));
			postParameters.add(new BasicNameValuePair("password", CryptographicUtil.encrypt(password)));
			httppost.setEntity(new UrlEncodedFormEntity(postParameters));
			// No RequestConfig is set on this request, so it runs with the client's default
			// timeouts.
			CloseableHttpResponse response = getCloseableHttpClient().execute(httppost);

            responseString = handleResponse(response);
        } catch (Exception e) {
        	 logger.error(e.getMessage());
            e.printStackTrace();
        }
        }
        return responseString;
	}
	
	/**
	 * Only 200 to 299 count as success. Any other status drains the entity and throws
	 * ClientProtocolException, and each caller here catches it and returns null.
	 */
	private static String handleResponse(HttpResponse response) throws ParseException, IOException {
		int status = response.getStatusLine().getStatusCode();

		HttpEntity entity = null;
		if (status >= HttpStatus.SC_OK && status < 300) {
			entity = response.getEntity();
			return entity != null ? EntityUtils.toString(entity) : null;
		} else {
			logger.info("Request Failed");
			// the connection goes back to the pool
			EntityUtils.consumeQuietly(response.getEntity());
			throw new ClientProtocolException("Unexpected response status: " + status);
		}
	}

	// One client for every request: its pooled connections are reused instead of piling up
	private static CloseableHttpClient httpclient;

	/**
	 * Synchronized so that concurrent first calls build just one client. The keystore is read only
	 * while the client is being built, and later calls reuse it.
	 */
	private static synchronized CloseableHttpClient getCloseableHttpClient() throws KeyManagementException, NoSuchAlgorithmException,
			KeyStoreException, CertificateException, IOException {
		
		if (httpclient == null) {
			// Allows up to 200 pooled connections in total, and up to 200 to any single host.
			httpclient = HttpClients.custom().setSSLSocketFactory(getSSLConnectionSocketFactory()).setMaxConnTotal(200)
					.setMaxConnPerRoute(200).build();
		}
		return httpclient;
	}

	private static SSLConnectionSocketFactory getSSLConnectionSocketFactory() throws KeyManagementException, NoSuchAlgorithmException,
			KeyStoreException, CertificateException, IOException {
		
		SSLConnectionSocketFactory sslConnectionSocketFactory = null;
		// Offers only TLSv1.2. The null cipher list keeps the JVM defaults, and the default
		// verifier checks that the certificate name matches the host.
		sslConnectionSocketFactory = new SSLConnectionSocketFactory(getSSLContext(),new String[] { "TLSv1.2" }, null,
				SSLConnectionSocketFactory.getDefaultHostnameVerifier());
		return sslConnectionSocketFactory;
	}

	private static SSLContext getSSLContext() throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException,
			CertificateException, IOException {
		
		SSLContext sslcontext = null;
		// Loads trust material only, with no key material. Servers are accepted when their
		// certificate chains to an entry in the Jetty keystore, and no client certificate is
		// presented.
		sslcontext = SSLContexts.custom()
				.loadTrustMaterial(new File(EmbeddedJetty.KEYSTORE_PATH), EmbeddedJetty.KEYSTORE_PASS.toCharArray())
				.build();
		return sslcontext;
	}
	
    
	    /**
	     * Returns the request body as text decoded with the platform charset, or null if reading
	     * fails. An empty body gives "".
	     */
	    public static String getRequestData(HttpServletRequest request){
	    	
	        InputStream inputStream = null;
	        String encryptedMessage = null;
	        
	        try {
	        	
	            inputStream = request.getInputStream();
	            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
	            StringBuilder stringBuilder = new StringBuilder();
	            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
	           
	            String read = bufferedReader.readLine();
	            
	            // A newline is added only before a further line, so the result has no trailing
	            // newline. Every line break, "\r\n" included, becomes "\n".
	            while (read != null) {
	                stringBuilder.append(read);
	                read = bufferedReader.readLine();
	                
	                if (read != null) {
	                    stringBuilder.append("\n");
	                }
	            }
	            encryptedMessage = stringBuilder.toString();
	            
	        } catch (IOException e) {
	            e.printStackTrace();
	            logger.error("Exception: ", e);
	        }

	        // The stream is closed on both the success path and the failure path.
	        if (inputStream != null) {
	            
	        	try {
	                inputStream.close();
	            } catch (IOException e) {
	                e.printStackTrace();
	            }
	        }
	        
	        return encryptedMessage;
	    }
	    
}

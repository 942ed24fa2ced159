/*
 * Performs one blocking HTTP request on the calling thread and reports the outcome to native code
 * through callbacks keyed by a deputy handle. After the URL parses, startRequest signals the start
 * and sends an optional UTF-8 body. It then reads the whole response into memory and calls either
 * the finish callback with the status code and bytes or the fail callback with an error-type
 * ordinal. Each failing step records its error type and rethrows to one outer catch, which keeps
 * that type. The shared _activityRunning flag is checked between steps, and when it is false the
 * request stops without any further callback.
 */
package com.dalbetro.japppipe;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

public class ADURLConnection
{

	/**
	 * Sent to native code as ordinals 0, 1 and 2, so reordering these changes the codes it
	 * receives.
	 */
	public enum ADURLConnectionErrorType
	{
		ADURLConnectionError_None,
		ADURLConnectionError_Generic,
		ADURLConnectionError_ConnectionUnavailable,
	}

	//member vars
	long _connectionDeputy = 0;
	/**
	 * Static, so it gates requests on every instance; when false, startRequest returns at its next
	 * check without calling back.
	 */
	public static boolean _activityRunning = false;

	//constructor
	public ADURLConnection()
	{
    }

	//native callbacks
	@SuppressWarnings("UnusedDeclaration")
	public native void nativeConnectionDidStartLoading(long connectionDeputy);

	@SuppressWarnings("UnusedDeclaration")
	public native void nativeConnectionDidFinishLoading(long connectionDeputy, int responseCode, byte[] data, int length);

	@SuppressWarnings("UnusedDeclaration")
	public native void nativeConnectionDidFail(long connectionDeputy, int errorType);

	//public functions
	public void startRequest(final String urlString, final String requestBodyString)
	{
		ADURLConnectionErrorType errorReturnType = ADURLConnectionErrorType.ADURLConnectionError_None;

		if( !_activityRunning )
		{
			return;
		}

		URL urlAddress;

		try {

			urlAddress = new URL(urlString);

		} catch (MalformedURLException e) {
			ADLog.w( this, "asapppipe", "Malformed URL: " + urlString );
			errorReturnType = ADURLConnectionErrorType.ADURLConnectionError_Generic;
			nativeConnectionDidFail( _connectionDeputy, errorReturnType.ordinal() );
			return;
		}

		if( !_activityRunning )
		{
			return;
		}

		//now try and open the connection
		nativeConnectionDidStartLoading( _connectionDeputy );

		HttpURLConnection connection = null;
		int responseCode = HttpURLConnection.HTTP_OK;

		//we will accumulate response here to pass
		ByteArrayOutputStream byteArrayOutputStream = null;
		// The response is copied in 1 KB chunks into byteArrayOutputStream.
		byte[] readBuffer = new byte[1024];

			try {

				//create an open the connection with Http
				try
				{
					ADLog.i(this, "asapppipe", "opening connection...");
					connection = (HttpURLConnection) urlAddress.openConnection();
					ADLog.i(this, "asapppipe", "...connection opened!");
				}
				catch (IOException e)
				{
					ADLog.w( this, "asapppipe", "Unable to open connection to URL: " + urlAddress );
					errorReturnType = ADURLConnectionErrorType.ADURLConnectionError_ConnectionUnavailable;
					// Rethrown to the outer catch, which keeps this connection-unavailable type.
					throw(e);
				}

				//setup connection settings
				connection.setUseCaches( false );
				connection.setRequestProperty("connection", "close" );
				// Identity encoding asks the server not to compress, so the bytes delivered are
				// the raw body.
				connection.setRequestProperty("Accept-Encoding","identity");
				connection.setDoInput(true);
				connection.setConnectTimeout(90 * 1000 );
				// Both timeouts are 90 seconds, given in milliseconds.
				connection.setReadTimeout(90 * 1000 );

				ADLog.i( this, "asapppipe", "connection input mode set!" );

				OutputStream os = null;

				if (null != requestBodyString) {

					try {
						byte[] requestBodyUTF8 = requestBodyString.getBytes(StandardCharsets.UTF_8);

						connection.setDoOutput(true);
						connection.setRequestProperty( "content-type", "text/plain; charset=\"utf-8\"" );
						connection.setRequestProperty( "content-length", String.valueOf(requestBodyUTF8.length) );
						// Fixed-length streaming sends the body without buffering it first. The
						// length is the UTF-8 byte count, not the character count, so an é counts
						// as 2.
						connection.setFixedLengthStreamingMode(requestBodyUTF8.length);

						ADLog.i(this, "asapppipe", "..going to write!");

						os = new BufferedOutputStream(connection.getOutputStream());
						os.write(requestBodyUTF8);
						os.flush();

						ADLog.i(this,  "asapppipe", "Connection output mode and content set!");

					}
					catch (UnsupportedEncodingException e )
					{
						ADLog.i( this, "asapppipe", "Unable encode UTF8 string for body:\"" + requestBodyString + "\"" );
						errorReturnType = ADURLConnectionErrorType.ADURLConnectionError_Generic;
						throw(e);
					}
					catch (ProtocolException e)
					{
						// ProtocolException is an IOException, so it has to be caught before the
						// general case.
						ADLog.i( this, "asapppipe", "Unable to post request body:\"" + requestBodyString + "\" to URL: " + urlAddress + " due to Protocol Exception" );
						errorReturnType = ADURLConnectionErrorType.ADURLConnectionError_ConnectionUnavailable;
						throw(e);
					}
					catch (IOException e)
					{
						ADLog.i( this, "asapppipe", "Unable to post request body:\"" + requestBodyString + "\" to URL: " + urlAddress + " due to IOException" );
						errorReturnType = ADURLConnectionErrorType.ADURLConnectionError_ConnectionUnavailable;
						throw(e);
					}
					finally {
						if( null != os )
						{
							os.close();
						}
					}
				}

				if( !_activityRunning )
				{
					// Returning inside the try still runs the finally that disconnects, but no
					// callback follows.
					return;
				}

				//actually connect now
				if( errorReturnType == ADURLConnectionErrorType.ADURLConnectionError_None )
				{
					connection.connect();
				}
				else {
					return;
				}

				InputStream is = null;

				//get input stream
				try
				{
					ADLog.i(this, "asapppipe", "trying getting input stream from connection...");
					is = new BufferedInputStream(connection.getInputStream());
					ADLog.i( this, "asapppipe", "...input stream got!");
				}
				catch (IOException e)
				{
					ADLog.i(this, "asapppipe", "Unable to open response stream from URL: " + urlAddress);
					// an error status still brings its code and body to the engine
					InputStream errorStream = connection.getErrorStream();
					if( null == errorStream )
					{
						// With no error stream there is nothing to deliver, so the request fails
						// as generic.
						errorReturnType = ADURLConnectionErrorType.ADURLConnectionError_Generic;
						throw(e);
					}
					is = new BufferedInputStream(errorStream);
				}

				if( ADMainActivity.AD_DEBUG )
				{
					Map<String, List<String>> map = connection.getHeaderFields();
					for (String k : map.keySet())
					{
						List<String> field = map.get(k);
						ADLog.i(this, "asapppipe", "Field: " + k + " val: ");
						for (String val : field)
						{
							ADLog.i(this, "asapppipe", val);
						}
					}
				}

				// Read after a stream is open, so an error status such as 404 arrives here
				// together with its body.
				responseCode = connection.getResponseCode();

				// Read the content
				int bytesRead = -1;
				byteArrayOutputStream = new ByteArrayOutputStream();

				ADLog.i(this, "asapppipe", "reading from input stream...");

				try
				{
					// read returns -1 only at the end of the stream, and each pass appends exactly
					// the bytes it read.
					while( -1 != (bytesRead = is.read(readBuffer)) )
					{
						byteArrayOutputStream.write(readBuffer, 0, bytesRead);
					}
				}
				catch (IOException e)
				{
					ADLog.i(this, "asapppipe", "Error while reading response from  URL: " + urlAddress);
					errorReturnType = ADURLConnectionErrorType.ADURLConnectionError_Generic;
					throw(e);
				}
				finally
				{
					// Closed whether the read succeeds or fails.
					is.close();
				}

				if( ADMainActivity.AD_DEBUG )
				{
					ADLog.i(this, "asapppipe", "...input stream read with " + byteArrayOutputStream.size() + " bytes!");
				}
			}
			catch (Exception e)
			{
				ADLog.i( this, "asapppipe", "disconnecting...");
				// a failure that no step above named (the connection itself) leaves the connection unavailable
				if( errorReturnType == ADURLConnectionErrorType.ADURLConnectionError_None )
				{
					errorReturnType = ADURLConnectionErrorType.ADURLConnectionError_ConnectionUnavailable;
				}
			}
			finally
			{
				// Disconnects in every case, including after the early returns above.
				ADLog.i( this, "asapppipe", "disconnecting...");
				if( null != connection )
				{
					//close connection
					connection.disconnect();
				}
			}

		if( !_activityRunning )
        {
            ADLog.i( this, "asapppipe", "Returning because actvity has been terminated!" );
            return;
        }

		// Only a request with no recorded error and a filled buffer finishes, and the length
		// passed equals the byte array's length.
		if ( errorReturnType == ADURLConnectionErrorType.ADURLConnectionError_None && null != byteArrayOutputStream )
		{
			nativeConnectionDidFinishLoading( _connectionDeputy, responseCode, byteArrayOutputStream.toByteArray(), byteArrayOutputStream.size() );
		}
		else
		{
			nativeConnectionDidFail( _connectionDeputy, errorReturnType.ordinal() );
		}
	}

	public void setDeputy( long deputy )
	{
		_connectionDeputy = deputy;
	}

}

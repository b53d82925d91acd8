/*
 * Runs HTTP requests for the native engine on Java URLConnections and a four-thread pool. The
 * native side creates a request and gets an integer id. It may add headers while the request is
 * queued, then feeds body pieces; the first igoAddContentPiece call submits a worker that
 * connects, sends the body and copies the response into a per-request buffer. Each phase is stored
 * on the request and pushed to the native side as a numeric status, while data, headers and the
 * status code are pulled by id. Requests stay in a shared map until igoKillRequest removes them.
 * HTTPS can be pinned to a locally built SSL context, and a host-pattern proxy selector can be
 * installed.
 */
package com.cyvotor.igo.javaclient.utils;

import android.os.Build;

import com.cyvotor.igo.javaclient.Config;
import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.androidgo.OutArgs;
import com.cyvotor.igo.javaclient.functors.IFunctorCollection;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyFactory;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class AntHttpUtility implements IFunctorCollection {

	private static final String logname = "AntHttpUtility";
	/**
	 * 128 KiB (131072 bytes) capacity handed to every response buffer.
	 */
	private static final int RESPONSE_BUFSIZE = 128 * 1024;

	/**
	 * Status ints sent to the native side through the status callback and returned by
	 * igoGetRequestStatus, so the numbers 1 to 7 are part of that contract. UNKNOWN_REQUEST is
	 * only returned for ids not in the map and is never stored on a request.
	 */
	static enum RequestStatus {
		//  QUEUED,                   reported by executor in any order - won't do it
        //  WAITING_FOR_CONNECTION,   executor is busy, wait in queue - user can kill

        //  CONNECTED,                after connection is established
        //  RECEIVING_RESPONSE,       reading from input stream implicitly waits for connection
        //  RESPONSE_READY            no input from server

        //  UNKNOWN_REQUEST,          error
        //  ERROR,                    error

		QUEUED(1),
		WAITING_FOR_CONNECTION(2),
		CONNECTED(3),
		RECEIVING_RESPONSE(4),
		RESPONSE_READY(5),
        ERROR(6),
		UNKNOWN_REQUEST(7);
		
		private int value;

		RequestStatus(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	};

	/**
	 * Per-request state shared by the native-facing calls and the request's worker thread: the
	 * connection, the body the native side writes into mRequestData for the worker to send, and
	 * the response the worker writes into mResponseData for igoGetReply to drain.
	 */
	private class Request {
		public int mId;

		/**
		 * Volatile so pollers on other threads see status changes made by the worker.
		 */
		public volatile RequestStatus mStatus;

		public URLConnection mConnection;

		public CircularByteBuffer mRequestData;
		public CircularByteBuffer mResponseData;
		/**
		 * Stays null until the first igoAddContentPiece call submits the request; igoKillRequest
		 * checks it before terminating.
		 */
		public HttpRequestRunnable mRunnable;

		public Request(int requestId, URLConnection conn,
				RequestStatus initialStatus) {
			mId = requestId;
			mStatus = initialStatus;

			mConnection = conn;
			mRunnable = null;
			
			mRequestData = new CircularByteBuffer(true);
			mResponseData = new CircularByteBuffer(RESPONSE_BUFSIZE);
		}

		public RequestStatus getStatus() {
			synchronized (mStatus) {
				return mStatus;
			}
		}
		public void setStatus(RequestStatus aStatus) {
			synchronized (mStatus) {
				mStatus = aStatus;
			}
		}

		/**
		 * The status is stored before the native callback, so a native poll made from inside the
		 * callback already reads the new value.
		 */
		public void callStatusCallback(RequestStatus aStatus) {
			setStatus(aStatus);
			DebugLogger.D4(logname,
						   "Setting status to " + aStatus.getValue() + " for request id=" + mId);

			AndroidGo.getInstance().callIgo("other.http_status_callback", null,
											mId, aStatus.getValue());
		}
	}

	/**
	 * Worker for one request, run on mRequestPool. It connects, sends the body if the connection
	 * does output, picks the response or error stream, then copies the response into mResponseData
	 * with status callbacks along the way. mTerminate is checked after each blocking step, so a
	 * killed request stops at the next check.
	 */
	private final class HttpRequestRunnable implements Runnable {
        private final Request mRequest;

        /**
         * Set from igoKillRequest's thread and read here, hence volatile.
         */
        private volatile boolean mTerminate;

        public HttpRequestRunnable(Request aRequest) {
        	mRequest = aRequest;

        	mTerminate = false;
        }

        private void reportError() {
            mRequest.callStatusCallback(RequestStatus.ERROR);
        }

		public void run() {
			String logPrefix = "[id=" + mRequest.mId + "] ";
			DebugLogger.D4(logname, logPrefix + "Start HTTP");

			try {
				// prepare request
				DebugLogger.D4(logname, logPrefix + "connecting");
				synchronized (mRequest.mConnection) {
					mRequest.mConnection.connect();
				}
			} catch (Exception e) {
				DebugLogger.D2(logname, logPrefix + "connect failed [id=" + mRequest.mId+ "]: tryconnect: " + e);
				reportError();
				return;
			}

			// A kill during connect ends the worker here without any status callback.
			if (mTerminate)
				return;

			// Output is turned on only for connections created as POST, so other requests go
			// straight to reading the response.
			if (mRequest.mConnection.getDoOutput()) {
				// write request body to output stream
				OutputStream outstream;
				try {
					DebugLogger.D4(logname, logPrefix + "getting output stream");
					outstream = mRequest.mConnection.getOutputStream();
				} catch (Exception e) {
					DebugLogger.D2(logname, logPrefix + "getting failed [id=" + mRequest.mId+ "]: getos: " + e);
					reportError();
					return;
				}

				// Copies the body in 4096-byte chunks. This loop exits only on -1, a kill or an
				// IOException; the body buffer's output is closed by igoAddContentPiece with
				// aIsFinal and by igoKillRequest.
				while (true) {
					byte[] data = new byte[4096];
					try {
						int readBytesNum = mRequest.mRequestData.getInputStream().read(
								data);
						if (mTerminate)
							return;
						
						if (readBytesNum == -1)
							break;
						
						DebugLogger.D4(logname, logPrefix + "writing POST message. "
								+ readBytesNum + " bytes added. [" + mRequest.mId + "]");

						synchronized (outstream) {
							outstream.write(data, 0, readBytesNum);
						}

						if (mTerminate)
							return;

					} catch (IOException e) {
						DebugLogger.D2(logname, logPrefix + "writing POST message [" + mRequest.mId+ "] ERROR, " + e);
						reportError();
						return;
					}
				}
			}

			// For output requests CONNECTED is reported only after the whole body has been
			// written, not right after connect.
			mRequest.callStatusCallback(RequestStatus.CONNECTED);

			// get input stream
			int response_code = -1;
			InputStream instream = null;

			try {
				DebugLogger.D4(logname, logPrefix + "Getting input stream");
				// For HTTP, getResponseCode sends the request and reads the status line. Codes of
				// 400 and up carry their body on the error stream, so for example a 404 page is
				// read from getErrorStream.
				if (mRequest.mConnection instanceof HttpURLConnection) {
					HttpURLConnection connection = (HttpURLConnection)mRequest.mConnection;
					response_code = connection.getResponseCode();
					if (response_code >= 400) {
						instream = connection.getErrorStream();
					} else {
						instream = connection.getInputStream();
					}
				} else {
					DebugLogger.D3(logname, logPrefix + "Not a HttpURLConnection (then what?), unknown response code");
					instream = mRequest.mConnection.getInputStream();
				}
				// a status of 400 or more with no body gives no error stream: handled below
				if (instream == null)
					throw new IOException("no response stream, code " + response_code);
				DebugLogger.D4(logname, logPrefix + "Getting input stream ok");
				if (mTerminate)
					return;
			} catch (Exception e) {
				// getInputStream() throws an exception if the HTTP response code is >= 400
				// even though the getErrorStream() might return valid data
				try {
					// Second try at the error stream after any exception. For a connection that is
					// not an HttpURLConnection the cast throws, and the inner catch reports ERROR.
					instream = ((HttpURLConnection)mRequest.mConnection).getErrorStream();
					if (mTerminate)
						return;
					if (instream == null) {
						DebugLogger.D2(logname, logPrefix + "Getting input stream failed: " + e);
						reportError();
						return;
					}
				} catch (Exception ex) {
					DebugLogger.D2(logname, "Getting input stream failed: " + ex);
					reportError();
					return;
				}
			}

			// read response into the queue
			mRequest.callStatusCallback(RequestStatus.RECEIVING_RESPONSE);

			int tmpReadSize = 0;

			// Integer math gives 65536*2/3 = 43690 bytes per read buffer, and that length is also
			// the notification threshold below.
			final int readSize = 1024*64;
			byte[] inbuffer = new byte[readSize * 2 / 3];

			while (true) {
				int readAmount = 0;
				try {
					synchronized (instream) {
						readAmount = instream.read(inbuffer);
					}

					if (mTerminate)
						return;

					// At end of stream one last RECEIVING_RESPONSE callback covers the bytes read
					// since the previous notification, which can be fewer than a full buffer.
					if (readAmount == -1) {
						mRequest.callStatusCallback(RequestStatus.RECEIVING_RESPONSE);
						break;
					}

					DebugLogger.D4(logname, logPrefix + "Got [" + mRequest.mId + "] response bytes: " + readAmount);

					// Example: reads of 30000 and 20000 bytes give 50000 >= 43690, so one callback
					// fires and the counter restarts at 0; the 6310 bytes over the threshold are
					// not carried over.
					tmpReadSize += readAmount;

					// notify the native side about every full buffer read
					if (tmpReadSize >= inbuffer.length) {
						DebugLogger.D4(logname, logPrefix + "Notifying c++ side, accumulatedReadSize="+tmpReadSize);
						mRequest.callStatusCallback(RequestStatus.RECEIVING_RESPONSE);
						tmpReadSize = 0;
					}

					mRequest.mResponseData.getOutputStream().write(inbuffer, 0, readAmount);
					DebugLogger.D4(logname, logPrefix + "Response has been written to CircularBuffer");
				} catch (IOException e) {
					DebugLogger.D2(logname, logPrefix + "Receiving [" + mRequest.mId + "] response suxx: " + e);
					reportError();
					return;
				}
			}

			try {
				// trigger distribution of data
				mRequest.mResponseData.getOutputStream().close();
			} catch (IOException e) {
				DebugLogger.D2(logname, logPrefix + "Cannot close output stream [" + mRequest.mId + "] :o " + e);
			}

			DebugLogger.D4(logname, logPrefix + "Result stream closed " + mRequest.mId);
			// RESPONSE_READY is set only after every response byte has been written and the
			// buffer's output closed.
			mRequest.callStatusCallback(RequestStatus.RESPONSE_READY);

			try {
				DebugLogger.D4(logname, logPrefix + "Closing input [" + mRequest.mId + "]");
				instream.close();
				DebugLogger.D4(logname, logPrefix + "Closing input done [" + mRequest.mId + "]");
			} catch (IOException e) {
				DebugLogger.D2(logname, logPrefix + "Cannot close http connection [" + mRequest.mId + "] :o " + e);
			}

			return;
		}
		
		/**
		 * Only raises the flag; a thread blocked in connect or read notices it only after that
		 * call returns.
		 */
		public void terminate() {
			DebugLogger.D2(logname, "Request terminated, id=" + mRequest.mId);
			mTerminate = true;
		}
	};

    /**
     * Next id to hand out. It starts at 1 so that 0 can mean failure from igoCreateRequest, and it
     * is advanced under mRequestMap's lock.
     */
    private int                              mRequestCounter;
    /**
     * Live requests by id, guarded by its own monitor in getRequest, igoCreateRequest and
     * igoKillRequest.
     */
    private Map<Integer, Request>            mRequestMap;
    /**
     * Guards lazy creation of mSSLContext in setupSSL.
     */
    private Object                           mSSLLock;
    private ThreadPoolExecutor               mRequestPool;
    private SSLContext                       mSSLContext;

    public AntHttpUtility() {
        mRequestCounter = 1;
        mRequestMap     = new HashMap<Integer, Request>();

        // Four fixed worker threads with a bounded queue of 100. With all four busy and the queue
        // full, execute rejects further requests with RejectedExecutionException under the default
        // policy. Because core equals max, the one-second keep-alive never shrinks the pool.
        mRequestPool    = new ThreadPoolExecutor(
            4, 
            4, 
            1, TimeUnit.SECONDS,
            new ArrayBlockingQueue<Runnable>(100));

        mSSLLock    = new Object();
        mSSLContext = null;

        // set up the HostBasedProxySelector if the android_proxy_patterns
        // are set
        if (Config.android_proxy_patterns != null)
            ProxySelector.setDefault(new HostBasedProxySelector());
    }

    /**
     * Builds a TLS context whose client key, client cert and trusted certs all come from files in
     * the android_linked_root folder under Config.serverFolder. The trust manager is initialised
     * from this key store alone, so only the certificates listed in
     * Config.android_ssl_trusted_certs decide which servers are accepted. Any exception propagates
     * to setupSSL.
     */
    private SSLContext createSSLContext()
        throws
            IOException,
            FileNotFoundException,
            NoSuchAlgorithmException,
            InvalidKeySpecException,
            CertificateException,
            KeyStoreException,
            UnrecoverableKeyException,
            KeyManagementException
    {
        byte[] data = new byte[4096];
        File folder = new File(Config.serverFolder, "android_linked_root");

        // read private key from "android_ssl_client_key"
        InputStream   input = null;

        try {
            int bytes;

            input = new BufferedInputStream(
                new FileInputStream(
                    new File(
                        folder,
                        Config.android_ssl_client_key)));

            // One read into the 4096-byte buffer, and the key must take 1 to 4095 bytes. For
            // example, a 1217-byte key gives bytes=1217, and data is trimmed to exactly that
            // length for PKCS8EncodedKeySpec.
            bytes = input.read(data);

            if ((bytes <= 0) || (bytes >= data.length))
                throw new InvalidKeySpecException(
                    "private key has strange size: " + bytes);
            data = Arrays.copyOf(data, bytes);

        } finally {
            if (input != null) input.close();
        }

        // convert into private key
        PrivateKey key =
            KeyFactory.getInstance("RSA").generatePrivate(
                new PKCS8EncodedKeySpec(data));

        // read certificates
        CertificateFactory factory = 
            CertificateFactory.getInstance("X.509");

        // read client key password
        String keyPass = Config.android_ssl_client_password;

        // one key store holds both the trusted certs and the client key
        KeyStore localKeyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null creates an empty in-memory store instead of reading one from disk.
        localKeyStore.load(null, null);

        // READ TRUSTED CERTS
        for (String trustedName : Config.android_ssl_trusted_certs)
        {
            // Each trusted cert is stored with its file name as alias, so two entries with the
            // same name replace each other.
            Certificate trusted = loadCertificate(factory,
                                                  new File(folder, trustedName),
                                                  trustedName);
            localKeyStore.setCertificateEntry(trustedName, trusted);
        }

        // READ CLIENT CERTS
        Certificate client =
            loadCertificate(
                factory,
                new File(folder, Config.android_ssl_client_cert),
                Config.android_ssl_client_cert);

        // The client key and its cert form one private-key entry protected by the configured
        // password. The same password is passed to the KeyManagerFactory below, so both must
        // match. A null password fails at toCharArray and surfaces in setupSSL as a refused
        // request.
        localKeyStore.setEntry(
            Config.android_ssl_client_cert,
            new KeyStore.PrivateKeyEntry(key, new Certificate[] { client }),
            new KeyStore.PasswordProtection(keyPass.toCharArray())
        );

        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(
            TrustManagerFactory.getDefaultAlgorithm());

        trustManagerFactory.init(localKeyStore);

        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(localKeyStore, keyPass.toCharArray());

        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(kmf.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);

        return sslContext;
    }

    /**
     * Reads one certificate from a file, closing the stream even when parsing fails, and logs its
     * subject. The cast for logging holds because the factory passed in is X.509.
     */
    private static Certificate loadCertificate(
        CertificateFactory factory,
        File certificateFile,
        String friendlyName)
        throws FileNotFoundException, CertificateException, IOException
    {
        Certificate cert = null;
        InputStream input = null;

        try {
            input = new BufferedInputStream(
                new FileInputStream(certificateFile));

            cert = factory.generateCertificate(input);

        } finally {
            if (input != null) input.close();
        }

        DebugLogger.D4(logname,
                       friendlyName + " certificate DN=" + ((X509Certificate)cert).getSubjectDN());

        return cert;
    }


    /**
     * Lazily creates the shared pinned context under mSSLLock and installs its socket factory on
     * this connection. A failed creation leaves mSSLContext null, so the next HTTPS request tries
     * again. A false result makes igoCreateRequest drop the request.
     */
    private boolean setupSSL(int requestId, HttpsURLConnection connection) {
        DebugLogger.D4(logname, "setting up SSL for request [" + requestId + "]");

        // the pinned SSL context is created once and shared by all requests
        synchronized (mSSLLock) {
            if (mSSLContext == null) {
                try {
                    mSSLContext = createSSLContext();
                } catch (Exception e) {
                    DebugLogger.D2(logname,
                                   "couldn't set up pinned SSL context for request [" + requestId + "], request refused: " + e);
                }
            }
        }

        if (mSSLContext != null)
            connection.setSSLSocketFactory(mSSLContext.getSocketFactory());
        return mSSLContext != null;
    }

    /**
     * Kills every registered request, iterating over a copy of the ids because igoKillRequest
     * removes entries from the map.
     */
    public void close() {
    	for (Integer id : new ArrayList<Integer>(mRequestMap.keySet())) {
    		igoKillRequest(id);
    	}
    }
	
	/**
	 * Returns null for ids never issued or already killed; callers treat that as an unknown
	 * request.
	 */
	Request getRequest(int aHttpId) {
		synchronized (mRequestMap) {
			return mRequestMap.get(aHttpId);
		}
	}

	/**
	 * Feeds the request body and, on the first call for a queued request, submits it to the pool.
	 * Even a request with no body must get one call, with null or empty data, before anything is
	 * sent. aIsFinal closes the body buffer's output; the worker's body loop ends only on end of
	 * stream.
	 */
	public void igoAddContentPiece(int aHttpId, byte[] aIn, boolean aIsFinal) {
		DebugLogger.D4(logname, "AddContentPiece, id=" + aHttpId + ", len(Data)=" + (aIn == null ? 0 : aIn.length) + ", IsFinal=" + aIsFinal);
		Request req = getRequest(aHttpId);
		if (req == null) {
			DebugLogger.D2(logname, "Cannot find request, id=" + aHttpId);
			return;
		}
		if (aIn != null && aIn.length > 0) {
			synchronized (req.mConnection) {
				// Non-empty data for a connection without output logs and returns here, before
				// both the aIsFinal close and the start step below.
				if (!req.mConnection.getDoOutput()) {
					DebugLogger.D2(logname, "Cannot add content to a GET request: id=" + aHttpId);
					return;
				}
			}
			// Pieces arriving after the response is complete or has failed are dropped.
			if (req.mRequestData.isOutputClosed() || req.getStatus() == RequestStatus.RESPONSE_READY || req.getStatus() == RequestStatus.ERROR) {
				DebugLogger.D2(logname, "Cannot add content to this request anymore: id=" + aHttpId);
				return;
			}

			try {
				req.mRequestData.getOutputStream().write(aIn);
				req.mRequestData.getOutputStream().flush();
			} catch (IOException e) {
				DebugLogger.D2(logname, "Error during writing of request data, id=" + aHttpId + ", " + e);
			}
		}
		// Runs even for empty or null aIn, so the last call may be just (id, null, true).
		if (aIsFinal)
			try {
				req.mRequestData.getOutputStream().close();
			} catch (IOException e) {
				DebugLogger.D2(logname, "Error closing request data, id=" + aHttpId + ", " + e);
			}
		// Only the QUEUED state submits the worker, so later pieces just append to the buffer the
		// running worker reads from.
		if (req.getStatus() == RequestStatus.QUEUED) {
			req.setStatus(RequestStatus.WAITING_FOR_CONNECTION);
			req.mRunnable = new HttpRequestRunnable(req);
			DebugLogger.D4(logname, "Executing request: id=" + aHttpId);
			mRequestPool.execute(req.mRunnable);
		}
	}

	/**
	 * Headers are accepted only while the request is QUEUED, that is, before the first
	 * igoAddContentPiece call; after that the call logs and is ignored.
	 */
	public void igoAddHeader(int aHttpId, String aName, String aValue) {
		DebugLogger.D4(logname, "AddHeader, id=" + aHttpId + ", Name=" + aName + ", Value=" + aValue);

		Request req = getRequest(aHttpId);
		if (req == null) {
			DebugLogger.D2(logname, "Cannot find request " + aHttpId);
			return;
		}

		if (req.getStatus() != RequestStatus.QUEUED) {
			DebugLogger.D2(logname, "Too late to add header for request, id=" + aHttpId);
			return;
		}

		synchronized (req.mConnection) {
			req.mConnection.setRequestProperty(aName, aValue);
		}
	}

	/**
	 * Opens a connection for the URL and registers it under a new id without starting it. It
	 * returns 0 for a malformed URL (MalformedURLException is an IOException), an open failure or
	 * a refused SSL setup. On API level 21 (Lollipop) the connection comes from OkHttp's
	 * OkUrlFactory instead of URL.openConnection.
	 */
	public int igoCreateRequest(String aInURL, String aRequestMethodASCII) {
		URLConnection connection;

		try {
			URL url = new URL(aInURL);
			if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
				OkHttpClient okClient = new OkHttpClient();
				OkUrlFactory okUrlFactory = new OkUrlFactory(okClient);
				connection = okUrlFactory.open(url);
			} else {
				connection = url.openConnection();
			}

		} catch (IOException e) {
			DebugLogger.D2(logname, "CreateRequest, Error during creating connection, " + e);
			return 0;
		}

		// Only "POST" changes the connection; every other method string leaves it as opened. POST
		// turns on output, which makes the worker send the body, and sets Content-Type to an empty
		// value.
		if ("POST".equals(aRequestMethodASCII)) {
			// override the default Content-Type with an empty value
			connection.setRequestProperty("Content-Type", "");
			connection.setDoOutput(true);
		}

		// register request
		int id;
		// Id assignment and insertion share one lock, so two concurrent creations never receive
		// the same id.
		synchronized (mRequestMap) {
			id = mRequestCounter++;
			Request req = new Request(id, connection, RequestStatus.QUEUED);
			mRequestMap.put(id, req);
			DebugLogger.D3(logname, "CreateRequest, id=" + id + ", inURL=" + aInURL + ", RequestMethod=" + aRequestMethodASCII + ".");
		}

		// one more thing
		if (connection instanceof HttpsURLConnection && Config.android_ssl_pinning
				&& !setupSSL(id, (HttpsURLConnection)connection)) {
			// The request is registered before SSL setup, so on refusal igoKillRequest removes it
			// from the map and 0 is returned.
			igoKillRequest(id);
			return 0;
		}

		return id;
	}

	/**
	 * Serialises the response headers with DataOutputStream: a big-endian int with the number of
	 * named headers, then for each name its writeUTF string, an int value count and one writeUTF
	 * string per value. Example: {null:["HTTP/1.1 200 OK"], "Content-Length":["12"]} has size 2,
	 * but the null status-line key is skipped and uncounted, so it writes 1, "Content-Length", 1,
	 * "12". An empty array means an unknown id, no response yet, or a serialisation error.
	 */
	public byte[] igoGetAllHeader(int aHttpId) {
		DebugLogger.D4(logname, "GetAllHeader, id=" + aHttpId);

		Request req = getRequest(aHttpId);
		if (req == null) {
			DebugLogger.D2(logname, "Cannot find request, id=" + aHttpId);
			return new byte[0];
		}
		if (req.getStatus() != RequestStatus.RECEIVING_RESPONSE  && req.getStatus() != RequestStatus.RESPONSE_READY) {
			DebugLogger.D2(logname, "Not recieved response yet, id=" + aHttpId);
			return new byte[0];
		}

		Map<String, List<String>> headerMap;
		synchronized (req.mConnection) {
			headerMap = req.mConnection.getHeaderFields();
		}

		ByteArrayOutputStreamDirect bufferStream = new ByteArrayOutputStreamDirect();

		DataOutputStream headerOut = new DataOutputStream(bufferStream);

		// the null key (status line) is skipped, so it is not counted either
		boolean containsNullKey = false;
		// Some Map implementations throw on containsKey(null); the flag then stays false and the
		// count is the full size.
		try {
			containsNullKey = headerMap.containsKey(null);
		} catch (Exception e) {
		}

		try {
			headerOut.writeInt(headerMap.size() - (containsNullKey ? 1 : 0));
			for (Map.Entry<String, List<String>> e : headerMap.entrySet()) {
				if (e.getKey() == null)
					continue;
				headerOut.writeUTF(e.getKey());
				headerOut.writeInt(e.getValue().size());
				for (String value : e.getValue())
					headerOut.writeUTF(value);
			}
		} catch (Exception e) {
			// writeUTF throws for strings whose encoding exceeds 65535 bytes; any such failure
			// yields an empty array instead of a truncated record.
			DebugLogger.D2(logname, "Serializing headerMap failed, id=" + aHttpId + ", " + e);
			return new byte[0];
		}
		return bufferStream.toByteArray();
	}

	/**
	 * Returns header names with a comma after each, for example "Content-Type,Date,", skipping the
	 * null status-line key. An empty string means an unknown id, no response yet, or no named
	 * headers.
	 */
	public OutArgs igoGetHeaderKeys(int aId) {
		Request req = getRequest(aId);
		if (req == null) {
			DebugLogger.D2(logname, "Cannot find request " + aId);
			return new OutArgs("");
		}

		synchronized (req) {
			if (req.mStatus != RequestStatus.RECEIVING_RESPONSE  && req.mStatus != RequestStatus.RESPONSE_READY) {
				DebugLogger.D2(logname, "Not recieved response yet " + aId);
				return new OutArgs("");
			}

			Map<String, List<String>> headerMap;
			headerMap = req.mConnection.getHeaderFields();

			Set<String> set = headerMap.keySet();

			String headerKeys = "";
			for (String key : set) {
				if (key != null)
					headerKeys = headerKeys + key + ",";
			}

			return new OutArgs(headerKeys);
		}
	}

	/**
	 * Drains whatever the response buffer reports as available at this moment, and may return an
	 * empty array while the response is still arriving. igoGetRequestStatus reaching
	 * RESPONSE_READY tells that case apart from the end.
	 */
	public byte[] igoGetReply(int aHttpId) {
		Request req = getRequest(aHttpId);

		if (req == null) {
			DebugLogger.D2(logname, "Cannot find request, id=" + aHttpId);
			return new byte[0];
		}

		// no locking required
		//
		try {
			int availableInputBytes = req.mResponseData.getInputStream().available();
			DebugLogger.D4(logname, "GetReply, id=" + aHttpId + ", available_bytes=" + availableInputBytes);

			byte[] data = new byte[availableInputBytes];
			if (availableInputBytes > 0) {
				req.mResponseData.getInputStream().read(data);
			}
			return data;
		} catch (IOException e) {
			DebugLogger.D2(logname, "Exception during reading from http request, id=" + aHttpId + ", " + e);
			return new byte[0];
		}
	}

	/**
	 * Returns the numeric RequestStatus, or 7 (UNKNOWN_REQUEST) for ids not in the map, including
	 * killed ones.
	 */
	public int igoGetRequestStatus(int aHttpId) {
		DebugLogger.D4(logname, "GetRequestStatus, id=" + aHttpId);
		Request req = getRequest(aHttpId);
		if (req == null) {
			DebugLogger.D2(logname, "Cannot find request, id=" + aHttpId);
			return RequestStatus.UNKNOWN_REQUEST.getValue();
		}
		return req.getStatus().getValue();
	}

	/**
	 * Returns the HTTP status code once the response has started. It returns 0 for an unknown id,
	 * a request not yet receiving, a connection that is not an HttpURLConnection, or an
	 * IOException.
	 */
	public int igoGetStatusCode(int aHttpId) {
		DebugLogger.D4(logname, "GetStatusCode, id=" + aHttpId);
		Request req = getRequest(aHttpId);
		if (req == null) {
			DebugLogger.D2(logname, "Cannot find request, id=" + aHttpId);
			return 0;
		}
		if (req.getStatus() != RequestStatus.RECEIVING_RESPONSE  && req.getStatus() != RequestStatus.RESPONSE_READY) {
			DebugLogger.D2(logname, "Not recieved response yet, id=" + aHttpId);
			return 0;
		}

		try {
			synchronized (req.mConnection) {
				if (req.mConnection instanceof HttpURLConnection) {
					return ((HttpURLConnection)req.mConnection).getResponseCode();
				}
			}
		} catch (IOException e) {
			DebugLogger.D2(logname, "Exception during reading of response code id=" + aHttpId + ", " + e);
		}

		return 0;
	}

	/**
	 * Removes the id first so every later call treats it as unknown. It then drops the worker from
	 * the pool queue if it has not started, flags a running worker to stop, disconnects, and
	 * closes both buffers.
	 */
	public void igoKillRequest(int aHttpId) {
		DebugLogger.D3(logname, "KillRequest, id=" + aHttpId);
		Request req;

		synchronized (mRequestMap) {
			req = getRequest(aHttpId);
			mRequestMap.remove(aHttpId);
		}

		if (req == null) {
			DebugLogger.D2(logname, "Cannot find request, id=" + aHttpId);
			return;
		}

		mRequestPool.remove(req.mRunnable);

		if (req.mRunnable != null)
			req.mRunnable.terminate();

		synchronized (req.mConnection) {
			if (req.mConnection != null)
				((HttpURLConnection)req.mConnection).disconnect();
		}

		req.mRequestData.close();
		req.mResponseData.close();
	}

	/**
	 * Binds each native functor name to a method of this object by method-name string, so renaming
	 * any igo method requires changing its string here too.
	 */
	@Override
	public void registerFunctors() {
		AndroidGo igo = AndroidGo.getInstance();

		igo.registerFunctor("android.http.createRequest", this, "igoCreateRequest");
		igo.registerFunctor("android.http.addHeader", this, "igoAddHeader");
		igo.registerFunctor("android.http.addContentPiece", this, "igoAddContentPiece");
		igo.registerFunctor("android.http.killRequest", this, "igoKillRequest");
		igo.registerFunctor("android.http.getReply", this, "igoGetReply");
		igo.registerFunctor("android.http.getAllHeader", this, "igoGetAllHeader");
		igo.registerFunctor("android.http.getHeaderKeys", this, "igoGetHeaderKeys");
		igo.registerFunctor("android.http.getStatusCode", this, "igoGetStatusCode");
		igo.registerFunctor("android.http.getRequestStatus", this, "igoGetRequestStatus");
	}

    /**
     * Installed as the default selector by the constructor when patterns are configured, so it
     * applies to every URL connection in the process that consults the default ProxySelector, not
     * just these requests.
     */
    private class HostBasedProxySelector extends ProxySelector {
        private final Pattern server_pattern =
            Pattern.compile("^(.*):([0-9]+)$");

        /**
         * Parses "host:port"; the greedy group splits at the last colon, so "proxy.local:3128"
         * gives host "proxy.local" and port 3128. Null or empty means a direct connection, and
         * anything without a trailing numeric port throws IllegalArgumentException out of select.
         */
        private Proxy createProxy(String host) {
            if ((host == null) || host.isEmpty())
                return Proxy.NO_PROXY;

            Matcher match = server_pattern.matcher(host);

            if (! match.matches())
                throw new IllegalArgumentException(
                    "bad proxy server specification: " + host);

            return new Proxy(
                Proxy.Type.HTTP,
                new InetSocketAddress(
                    match.group(1),
                    Integer.parseInt(match.group(2))));
        }

        /**
         * Failures are not recorded, so a failing proxy is chosen again for the next connection.
         */
        public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {}

        /**
         * Patterns are tried in order against the whole host name (matches, not find). The first
         * hit picks the server at the same index in Config.android_proxy_servers, so both arrays
         * must line up. No hit gives a direct connection.
         */
        @Override
        public List<Proxy> select(URI uri) {
            List<Proxy> list = new ArrayList<Proxy>(1);

            for (int i = 0; i < Config.android_proxy_patterns.length; i++) {

                DebugLogger.D5(logname,
                               "proxy check: matching " + uri.getHost() +
                               " against " + Config.android_proxy_patterns[i]);

                Matcher match =
                    Config.android_proxy_patterns[i].matcher(uri.getHost());

                if (match.matches()) {
                    DebugLogger.D4(logname,
                                   "proxy found for " + uri + ": " +
                                   Config.android_proxy_servers[i]);

                    list.add(createProxy(Config.android_proxy_servers[i]));
                    return list;
                }
            }

            // nothing found, direct it is
            list.add(Proxy.NO_PROXY);
            return list;
        }
    }
}

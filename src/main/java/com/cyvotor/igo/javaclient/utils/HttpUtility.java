/*
 * Runs HTTP requests one at a time on a single background thread and hands each response to the
 * NNG engine. getHttpRequest queues a request under httpLock, starts the worker on first use and
 * notifies it. The worker takes requests in order and waits on httpLock while the queue is empty.
 * Each request connects, optionally posts a body, reads the whole response and reports it through
 * ServerRunner.callNNG. close stops the worker, and results reported after it are dropped.
 */
package com.cyvotor.igo.javaclient.utils;

import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.NNG;
import com.cyvotor.igo.javaclient.ServerRunner;

import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.LinkedList;
import java.util.Queue;

public final class HttpUtility {
    private static final String logname = "HttpUtility";
    /**
     * Created by the first getHttpRequest and never replaced, so after close no new worker starts.
     */
    private Thread httpRequestThread = null;
    private boolean stopRequestThread = false;
    /**
     * LinkedList is not thread-safe, and every add and poll here happens while holding httpLock.
     */
    private final Queue<Runnable> requestQueue = new LinkedList<Runnable>();
    /**
     * A fresh String object rather than the interned literal, so no other code locking on
     * "httpLock" contends with this monitor.
     */
    private final String httpLock = new String("httpLock");
    private int successCount = 0;
    private int failCount = 0;

    private final class HttpRequestRunnable implements Runnable {
        private URLConnection urlConnection = null;
        private InputStream is = null;
        /**
         * Captured when the request is built on the caller's thread, so the result goes back to
         * that engine even though run executes on the worker.
         */
        private final int engineIndex = ServerRunner.getEngineIndex();
        private final int requestHandle;
        private final String url;
        private final byte[] postData;
        private final String contentType;

        public HttpRequestRunnable(final String url_in, final byte[] postData_in, final String contentType_in,
                final int requestHandle_in) {
            requestHandle = requestHandle_in;
            url = url_in;
            postData = postData_in;
            contentType = contentType_in;
        }

        private void disconnect() {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (final Exception e) {
                DebugLogger.D2(logname, "[" + requestHandle + "]: disconnect: " + e.getMessage());
            }
        }

        /**
         * Only a positive length counts as success, so an empty body is tallied as a failure but
         * is still forwarded. Once close has set the flag, the result is dropped instead of being
         * handed to NNG.
         */
        private void reportRequest(final int dataLength, final byte[] content) {
            if (dataLength > 0) {
                successCount++;
            } else {
                failCount++;
            }
            synchronized (httpLock) {
                if (stopRequestThread) {
                    DebugLogger.D4(logname, "[" + requestHandle + "]: dropping result, closing");
                    return;
                }
            }

            ServerRunner.callNNG(new Runnable() {
                @Override
                public void run() {
                    NNG.putHttpBuffer(requestHandle, content, dataLength);
                }
            }, engineIndex);

            DebugLogger.D5(logname, "[" + requestHandle + "]: NNG.putHttpBuffer: dataLength = " + dataLength);
            DebugLogger.D5(logname, successCount + " HTTP requests succeeded of " + (successCount + failCount));
        }

        // try to connect to url, return true if success
        private boolean tryconnect() {
            boolean rc = true;

            try {
                final URL target = new URL(url);
                urlConnection = target.openConnection();

                // With post data, the body is written before getInputStream, which sends the
                // request, and Content-Length is the UTF-8 byte count.
                if ((postData != null) && (postData.length > 0)) {
                    final String postDataStr = new String(postData, "UTF-8");
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestProperty("METHOD", "POST");
                    urlConnection.setRequestProperty("Content-Type", contentType);
                    urlConnection.setRequestProperty("Content-Length", Integer.toString(postDataStr.getBytes("UTF-8").length));

                    final OutputStreamWriter writer = new OutputStreamWriter(urlConnection.getOutputStream());
                    writer.write(postDataStr);
                    DebugLogger.D5(logname, "HTTP/POST " + url + " type= " + contentType + " POST:'" + postDataStr);
                    // Flushing pushes buffered characters to the connection before the response is
                    // requested.
                    writer.flush();
                }
                is = urlConnection.getInputStream();
            } catch (final Exception e) {
                DebugLogger.D2(logname, "[" + requestHandle + "]: tryconnect: " + e.getMessage());
                DebugLogger.D2(logname, "url:" + url + " postData.length=" + (postData == null ? -1 : postData.length));
                final StringWriter errors = new StringWriter();
                e.printStackTrace(new PrintWriter(errors));
                DebugLogger.D2(logname, errors.toString());
                rc = false;
                disconnect();
            }

            return rc;
        }

        @Override
        public void run() {
            byte[] content = null;

            DebugLogger.D5(logname, "Start HTTP [" + requestHandle + "]: " + url);

            if (tryconnect()) {
                try {
                    content = StreamUtility.readInputStream(is, 4096);
                } catch (final Exception e) {
                    DebugLogger.D2(logname, "[" + requestHandle + "]: on reading:" + e.getMessage());
                } finally {
                    disconnect();
                }
            }
            // report exactly once, with -1 on any failure
            reportRequest(content == null ? -1 : content.length, content);
        }
    }

    /**
     * Sets the flag under the lock so reportRequest sees it, then both interrupts and notifies so
     * a waiting worker leaves wait and exits its loop. A request already running finishes, but its
     * result is dropped.
     */
    public void close() {
        synchronized (httpLock) {
            stopRequestThread = true;
            if (httpRequestThread != null) {
                httpRequestThread.interrupt();
            }
            httpLock.notify();
        }
    }

    public void getHttpRequest(final String url, final byte[] postData, final String contentType,
            final int requestHandle) {
        synchronized (httpLock) {
            requestQueue.add(new HttpRequestRunnable(url, postData, contentType, requestHandle));

            if (httpRequestThread == null) {
                httpRequestThread = new Thread("httpRequestThread") {
                    @Override
                    public void run() {
                        while (!stopRequestThread) {
                            Runnable r = null;
                            synchronized (httpLock) {
                                r = requestQueue.poll();
                                // Waits only when the queue is empty, and wait releases httpLock
                                // so getHttpRequest can enqueue. An interrupt is swallowed, and
                                // the loop rechecks the stop flag.
                                if (r == null) {
                                    try {
                                        httpLock.wait();
                                    } catch (final InterruptedException e) {
                                    }
                                }
                            }
                            if (r != null) {
                                // Runs outside the lock so new requests can be queued while one is
                                // in flight. Requests run one at a time in FIFO order.
                                r.run();
                            }
                        }
                    }
                };
                httpRequestThread.start();
            }
            // Adding and notifying inside the same lock the worker polls under means a wakeup
            // cannot be missed between its poll and its wait.
            httpLock.notify();
        }
    }
}

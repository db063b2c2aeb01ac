/*
 * Downloads one URL into a file named by DownloadStorage.getFileName under a given directory,
 * resuming from the current file length with an HTTP Range request and appending to the file.
 * Through the BackgroundTask overrides, onPreExecute reports onStarted, doInBackground runs
 * downloadFile, and onPostExecute reports onFinished with the last error code unless the task was
 * cancelled. Failures inside downloadFile set a numeric code through onError instead of throwing,
 * and runDownload catches anything else. onError also sets waiting, which stops the transfer loop,
 * and shuts the HTTP client down. Progress is kept as a 0-100 percentage and reaches the listener
 * at most about once per second.
 */
package com.nd.dianjin.other;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.UnknownHostException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;

public class DownloadTask extends BackgroundTask {

    /**
     * 0 until onError or runDownload sets it; it is passed to listener.onFinished and indexes
     * getErrorMessage.
     */
    private int    errorCode = 0;
    /**
     * Set by the manager to queue the task and by onError to stop the transfer loop; volatile so a
     * change made on another thread is seen by the loop.
     */
    private volatile boolean waiting;
    /**
     * Once set it is never cleared: the transfer loop stops and onPostExecute skips onFinished.
     */
    private volatile boolean cancelled;
    private DownloadListener listener;
    private File   file;
    private String title;
    private float  progress;
    /**
     * Bytes already on disk when the request was made; reset to 0 when the server sends the whole
     * file.
     */
    private long   downloadedSize;
    /**
     * Full file size from Content-Range or Content-Length; -1 when the server gives neither.
     */
    private long   totalSize;
    private Context  context;
    
    /**
     * Time of the last progress callback, used to throttle onProgressUpdate.
     */
    private long lastUpdateTime;
    private String url;
    private String filePath;

    public DownloadTask(Context c, String urlPath, String destDirectory,String title,  DownloadListener l) {
        waiting = false;
        cancelled = false;
        this.url = urlPath;
        this.title = title;
        this.listener = l;

        String fileName = DownloadStorage.getFileName(urlPath);
        this.file = new File(destDirectory, fileName);
        this.filePath = file.getAbsolutePath();
        
        this.context = c;
    }

    /**
     * Appends from the end of the file in 8192-byte chunks until end of stream or until waiting or
     * cancelled turns true, and returns the bytes written in this call. The flags are checked
     * before each read, so a stop takes effect after the current chunk. An exception is recorded
     * as code 2 and the count so far is returned.
     */
    private int transferData(BufferedInputStream input, RandomAccessFile output) {
        int result = 0;
        try {
            byte[] data = new byte[8192];
            output.seek(output.length());
            int count = -1;
            for (result = 0; !waiting & !cancelled; result += count) {
                count = input.read(data, 0, 8192);
                if (count == -1) {
                    break;
                }
                output.write(data, 0, count);
                Thread.sleep(1L);
            }
        } catch (Exception e) {
            onError(e, 2, null);
        }
        return result;
    }

    /**
     * 返回错误信息
     */
    public static String getErrorMessage(Context c ,int errorCode) {
        String[] errorArray = { 
                "\u6210\u529f",
                "\u624b\u673a\u5185\u5b58\u4e0d\u8db3",
                "\u7f51\u7edc\u4e0d\u53ef\u7528",
                "\u7f51\u7edc\u5f02\u5e38",
                "\u6587\u4ef6\u5df2\u5b58\u5728",
                "\u670d\u52a1\u7f51\u7edc\u5f02\u5e38",
                "\u8fde\u63a5\u8d85\u65f6",
                "\u4e0b\u8f7d\u5931\u8d25",
                "\u672a\u77e5\u9519\u8bef"};
        // Anything outside 0-8 falls back to the last entry, so -1 or 12 both return entry 8.
        if (errorCode < 0 || errorCode >= errorArray.length) {
            errorCode = 8;
        }
        return errorArray[errorCode];
    }

    private void abortWithCode(int errorCode, HttpClient httpClient) {
        onError(null, errorCode, httpClient);
    }
    private void abortWithException(Exception exception, int errorCode) {
        onError(exception, errorCode, null);
    }

    /**
     * Setting waiting makes transferData exit and keeps the task out of countActiveTasks while it
     * stays in the manager's activeTasks.
     */
    private void onError(Exception exception, int errorCode, HttpClient httpClient) {
        DownloadLog.error("DownloadTask", "ERROR:" + getErrorMessage(context, errorCode));
        this.errorCode = errorCode;
        waiting = true;
        if (exception != null) {
            exception.printStackTrace();
        }
        if (httpClient != null &&(httpClient instanceof DefaultHttpClient)) {
        	((DefaultHttpClient)httpClient).getConnectionManager().shutdown();  
        }
       
    }
   
    /**
     * Returns the bytes written in this call, or -1 when an early check aborts; errors set
     * errorCode instead of throwing.
     */
    private long downloadFile() {
        long result = 0L;
        DefaultHttpClient httpClient = null;
        RandomAccessFile output = null;
        InputStream contentStream = null;
        BufferedInputStream input = null;
        try {
            boolean isFileOverRange = false;
            // This is the resume point: an existing 1000-byte file sends Range: bytes=1000-.
            downloadedSize = file.exists() ? file.length() : 0;
            httpClient = createHttpClient();
            HttpGet get = new HttpGet(url);
            get.addHeader("Range", "bytes=" + downloadedSize + "-");
       
            HttpResponse response = httpClient.execute(get);

            try {
                Header[] headers = response.getHeaders("Content-Range");
                if (headers != null && headers.length > 0) {
                    String range = headers[0].getValue();
                    // Content-Range looks like bytes start-end/total, and the text after the last
                    // slash is the total, so bytes 1000-4999/5000 gives 5000. Without the header
                    // the entity's Content-Length is used.
                    String sizeString = range.substring(range.lastIndexOf("/") + 1);
                    totalSize =  Long.parseLong(sizeString);
                    DownloadLog.debug("DownloadTask", "download,Content-Range:" + range);
                }else{
                	totalSize = response.getEntity().getContentLength();
                }
                int statusCode = response.getStatusLine().getStatusCode();
                DownloadLog.debug("DownloadTask", 
                		"download,total size:" + totalSize + " ;statusCode=" + statusCode);
                
                // A 416 reply with no known total means the requested start is past the end of the
                // resource, so the file is treated as complete below.
                if(statusCode == HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE 
                			&& totalSize == -1){
                	isFileOverRange = true;
                }
                
            } catch (Exception e) {
                onError(e, 3, httpClient);
                return -1L;
            }
            // An existing file at least as long as a known total is treated as already downloaded
            // and reported as code 4.
            if (file.exists() && (totalSize != -1 && totalSize <= downloadedSize || isFileOverRange)) {
                abortWithCode(4, httpClient);
                if(isFileOverRange){
                	DownloadLog.debug("DownloadTask", "isFileOverRange");
                }
                return -1L;
            } else if (response.getStatusLine().getStatusCode() >= 300) {
                // An error status brings an error page, not the file.
                abortWithCode(7, httpClient);
                return -1L;
            } else {
                long availableSize = getAvailableStorage();
                // This compares the whole file size, not the remaining bytes. A total of -1 never
                // exceeds a non-negative free size, so downloads of unknown length go ahead.
                if (totalSize > availableSize) {
                    abortWithCode(1, httpClient);
                    return -1L;
                } else {
                    output = new TaskFile(this, file);
                    if (response.getStatusLine().getStatusCode() != HttpStatus.SC_PARTIAL_CONTENT) {
                        // The server ignored Range and sends the whole file, so it starts again.
                        downloadedSize = 0;
                        output.setLength(0);
                    }
                    publishProgress(0, totalSize);
                    contentStream = response.getEntity().getContent();
                    input = new BufferedInputStream(contentStream, 8192);
                    result = transferData(input, output);
                    // A short transfer that was not stopped on purpose is code 2. Example: 1000
                    // bytes on disk plus 3000 read against a total of 5000 gives 4000, not 5000.
                    if (downloadedSize + result != totalSize && totalSize != -1 && !waiting && !cancelled) {
                        abortWithCode(2, httpClient);
                    }
                }
            }

        } catch (FileNotFoundException fe) {
            // These IOException subclasses, ConnectTimeoutException included, must stay ahead of
            // the IOException catch to keep codes 3, 5 and 6.
            onError(fe, 3, httpClient);
        } catch (UnknownHostException e) {
            onError(e, 5, httpClient);
        } catch (ConnectTimeoutException ee) {
            onError(ee, 6, httpClient);
            ee.printStackTrace();
        } catch (IOException e) {
            onError(e, 2, httpClient);
        } finally {
            // Runs on the early returns too, so the connection manager is shut down and the file
            // and streams are closed on every exit.
            if (httpClient != null) {
            	httpClient.getConnectionManager().shutdown();
            }
            try {
                if (output != null) {
                    output.close();
                }
                if (input != null) {
                    input.close();
                }
                if (contentStream != null) {
                    contentStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        return result;
    }

    /**
     * 获取可用空间
     */
    private long getAvailableStorage() {
        long result = -1L;
        // Uses external storage when it is mounted and the data partition otherwise, as block size
        // times free blocks.
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            result = getExternalAvailableSize();
        } else {
            File dataDirectory = Environment.getDataDirectory();
            StatFs stats = new StatFs(dataDirectory.getPath());
            // The cast before multiplying keeps the product in long: 4096-byte blocks times
            // 1,000,000 free blocks is 4,096,000,000, beyond int.
            result = (long) stats.getBlockSize() * stats.getAvailableBlocks();
        }
        return result;
    }

    private long getExternalAvailableSize() {
        String pathToMountPoint = Environment.getExternalStorageDirectory().toString();
        long result = 0L;
        // If StatFs fails the result stays 0, so any known positive total then fails the storage
        // check with code 1.
        try {
            StatFs stats = new StatFs(pathToMountPoint);
            long blockCount = stats.getAvailableBlocks();
            result = blockCount * stats.getBlockSize();
        } catch (RuntimeException e) {
        	
        }
        return result;
    }

    /**
     * Builds a new client for each download, with 20-second connect and read timeouts, redirects
     * followed, a 1-second wait for a pooled connection, and http on port 80 and https on port
     * 443; downloadFile shuts it down when done.
     */
    private synchronized DefaultHttpClient createHttpClient() {
        BasicHttpParams params = new BasicHttpParams();
        HttpProtocolParams.setUserAgent(params, "com.example.download");
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "UTF-8");
        HttpProtocolParams.setUseExpectContinue(params, true);
        HttpClientParams.setRedirecting(params, true);
        ConnManagerParams.setTimeout(params, 1000L);
        HttpConnectionParams.setStaleCheckingEnabled(params, false);
        HttpConnectionParams.setSocketBufferSize(params, 8192);
        HttpConnectionParams.setConnectionTimeout(params, 20000);
        HttpConnectionParams.setSoTimeout(params, 20000);
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
        return new DefaultHttpClient(cm, params);
    }


    public void setProgress(float progress) {
        this.progress = progress;
    }

    @Override
    public void onPostExecute(Object result, String resultText) {
        // A task the manager cancels, when pausing or deleting, never reports onFinished;
        // downloads that end by themselves or with an error do, with their code.
        if ((!cancelled) && (listener != null)) {
            listener.onFinished(this,errorCode);
        }
    }

    public void setWaiting(boolean isWaiting) {
        waiting = isWaiting;
    }

    @Override
    public Object doInBackground(Object... params) {
        return runDownload(params);
    }

    @Override
    public void onPreExecute() {
        if (listener != null) 
        	listener.onStarted(this);
    }

    public String getFilePath() {
        return filePath;
    }

    /**
     * A two-value update comes from publishProgress(0, totalSize). A total of -1 only means the
     * server gave no length, and the transfer goes on.
     */
    @Override
    public void onProgressUpdate(Object... values) {
        // Out-of-range stored progress is reset before any update is used.
        if (progress > 100.0f || progress < 0 )
            progress = 0.0f;
        if (values.length == 1) {
            // A single value is the byte count of this session, and downloadedSize is added back
            // for the overall percentage. Example: 1000 on disk and 1500 reported with a total of
            // 5000 gives 2500 * 100 / 5000 = 50.
            float p = (float) (((Integer) values[0] + downloadedSize) * 100L) / totalSize;
            long current = System.currentTimeMillis();
            long delay = current - lastUpdateTime;
            // The listener hears at most about one update per second. Faster updates are dropped,
            // not queued.
            if (delay > 1000L) {
                this.progress = p;
                lastUpdateTime = System.currentTimeMillis();
                if (this.listener != null) {
                    this.listener.onProgress(this);
                }
            }
        }

    }

    public Long runDownload(Object... params) {
        long size = 0;
        try {
            // Any exception escaping downloadFile becomes size -1 and error code 3.
            size = downloadFile();
        } catch (Exception e) {
        	size = -1;
            e.printStackTrace();
            errorCode = 3;
        }
        return size;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public boolean isWaiting() {
        return waiting;
    }

    public float getProgress() {
        // Out-of-range values reset to 0, not to the nearest bound, so 150 becomes 0.
        if (progress < 0 || progress > 100) {
            progress = 0.0F;
        }
        return progress;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void cancel() {
        // Only a flag: the transfer stops when the loop next checks it, after the current chunk.
        this.cancelled = true;
    }

}

/*
 * Resumable file download built on AsyncTask. doInBackground takes the URL in params[0], resolves
 * relative paths against ConfigFile.HOST_URL and measures the bytes already on disk. It then
 * compares them with the server's length, requests only the remaining range and appends it to the
 * file. It returns a TYPE_ code, which onPostExecute turns into one listener callback.
 * pauseDownload sets a flag that is checked between chunks. The partial file is kept, so a new
 * task with the same directory and name resumes from where this one stopped.
 */
package com.talvidor.qhweishi.history;

import android.os.AsyncTask;

import com.talvidor.qhweishi.base.ConfigFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DownloadTask extends AsyncTask<String, Integer, Integer> {
    public static final int TYPE_SUCCESS = 0;
    public static final int TYPE_FAILED = 1;
    public static final int TYPE_PAUSED = 2;
    public static final int TYPE_CANCELED = 3;

    private DownloadListener mListener;

    private boolean isCanceled = false;
    private boolean isPaused = false;

    /**
     * The highest percentage already passed to the listener. It starts at 0.
     */
    private int lastProgress;

    private String fileDir;
    private String fileName;

    public DownloadTask(DownloadListener listener,String fileDir,String fileName) {
        mListener = listener;
        this.fileDir=fileDir;
        this.fileName=fileName;
    }

    @Override
    protected Integer doInBackground(String... params) {
        InputStream input = null;
        RandomAccessFile savedFile = null;
        File file = null;
        try {
            long downloadedLength = 0;//记录已下载的文件长度
            String downloadUrl = params[0];
            //相对路径需拼接服务器地址
            if(!downloadUrl.startsWith("http://www.videohost.example")){
                downloadUrl=ConfigFile.HOST_URL+downloadUrl;
            }
            // The directory and name are joined with no separator, so fileDir must already end
            // with one.
            String directory = fileDir+fileName;
            file = new File(directory);
            // The existing file's length is treated as the already-downloaded prefix of the remote
            // file.
            if (file.exists()) {
                downloadedLength = file.length();
            }
            // A separate request is made just to learn the total size. getContentLength also
            // returns 0 when the request is not successful, so both cases end as TYPE_FAILED.
            long contentLength = getContentLength(downloadUrl);
            if (contentLength == 0) {
                return TYPE_FAILED;
            } else if (contentLength == downloadedLength) {
                //已下载字节和文件总字节相等，说明已经下载完成了
                return TYPE_SUCCESS;
            }
            OkHttpClient client = new OkHttpClient();
            // The range starts at the first missing byte: with 400 bytes on disk, the request asks
            // for "bytes=400-".
            Request request = new Request.Builder()
                    .addHeader("RANGE", "bytes=" + downloadedLength + "-")//断点续传
                    .url(downloadUrl)
                    .build();
            Response response = client.newCall(request).execute();
            if (response != null && response.isSuccessful()) {
                // A server that ignores the range sends the whole file (200, not 206): it is
                // written from the start.
                if (response.code() != 206) {
                    downloadedLength = 0;
                }
                input = response.body().byteStream();
                savedFile = new RandomAccessFile(file, "rw");
                // Without this seek, the resumed bytes would overwrite the start of the file
                // instead of following the existing prefix.
                savedFile.seek(downloadedLength);//跳过已下载字节
                byte[] b = new byte[1024];
                int total = 0;
                int len;
                while ((len = input.read(b)) != -1) {
                    // The flags are checked once per chunk of up to 1024 bytes. Returning here
                    // still runs the finally block, and the bytes written so far stay on disk
                    // unless the task was cancelled.
                    if (isCanceled) {
                        return TYPE_CANCELED;
                    } else if (isPaused) {
                        return TYPE_PAUSED;
                    } else {
                        total += len;
                        savedFile.write(b, 0, len);
                        //计算已下载文件百分比
                        int progress = (int) ((total + downloadedLength) * 100 / contentLength);
                        publishProgress(progress);
                    }
                }
                response.body().close();
                return TYPE_SUCCESS;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
                if (savedFile != null) {
                    savedFile.close();
                }
                // A cancelled download removes its partial file. A paused one keeps it for
                // resuming.
                if (isCanceled && file != null) {
                    file.delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Reached after any exception, or if the response is null or an error.
        return TYPE_FAILED;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        int progress = values[0];
        // Only rising values are forwarded. Repeated percentages from small chunks are dropped,
        // and 0 is never sent.
        if (progress > lastProgress) {
            mListener.onProgress(progress);
            lastProgress = progress;
        }
    }

    @Override
    protected void onPostExecute(Integer status) {
        // Each status code maps to exactly one listener method. Unknown codes produce no callback.
        switch (status) {
            case TYPE_SUCCESS:
                mListener.onSuccess();
                break;
            case TYPE_FAILED:
                mListener.onFailed();
                break;
            case TYPE_PAUSED:
                mListener.onPaused();
                break;
            case TYPE_CANCELED:
                mListener.onCanceled();
            default:
                break;
        }
    }

    //暂停下载
    public void pauseDownload() {
        isPaused = true;
    }

    /**
     * Issues a full GET only to read the body's declared length, then closes the response without
     * reading the body.
     */
    private long getContentLength(String downloadUrl) throws IOException {
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(downloadUrl)
                .build();
        Response response = client.newCall(request).execute();
        if (response != null && response.isSuccessful()) {
            long contentLength = response.body().contentLength();
            response.close();
            return contentLength;
        }
        return 0;
    }

}

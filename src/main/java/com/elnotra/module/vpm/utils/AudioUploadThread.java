/*
 * Captures microphone audio and streams it over an HTTPS POST as 8 kHz mono G.711 mu-law, on one
 * background HandlerThread shared through getInstance. Construction starts the thread, and the
 * overridden start sizes the record buffer and binds a SpeakHandler to the thread's looper.
 * startSpeaking stores the target and credentials and sends MSG_START_SPEAK; the handler then
 * posts speakTask onto that same looper. There the task records, encodes, writes and flushes each
 * read until stopSpeaking clears the volatile sending flag from another thread. It then reads the
 * server's reply and reports progress and failures through the two listener callbacks.
 */
package com.elnotra.module.vpm.utils;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.normetro.http.util.Base64;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

public final class AudioUploadThread extends HandlerThread {

    public static final int MSG_START_SPEAK = 0;
    /**
     * volatile because stopSpeaking writes it from the caller's thread while speakTask polls it on
     * the handler thread to end the send loop.
     */
    private volatile boolean sending = false;
    /**
     * Static and assigned in start(); startSpeaking refuses to run while it is still null.
     */
    static Handler handler;
    private static final String TAG = AudioUploadThread.class.getName();
    private static final int SAMPLE_RATE = 8000;

    /**
     * Record buffer size in bytes; start() raises it to the platform minimum when that is larger,
     * and speakTask reads half as many 16-bit samples per call.
     */
    private static int bufferSize = 1366;
    private static String uploadPath = "/img/g711u.cgi";
    private static String defaultCredentials = "administrator:";
    private static final int CONNECT_TIMEOUT_MS = 2000;
    private static final int MAX_RETRIES = 3;

    private String host, username, password, videoToken;
    private int port = 80;
    private boolean debug = true;

    private VideoPlayerInterfaces.AudioStatusListener statusListener = null;
    private VideoPlayerInterfaces.AudioErrorListener errorListener = null;
    /**
     * While true, startSpeaking rejects new requests; speakTask's finally block sets it back to
     * false.
     */
    private boolean busy = false;
    /**
     * volatile so the double-checked locking in getInstance publishes a fully constructed instance
     * to other threads.
     */
    private volatile static AudioUploadThread instance = null;
    private Context context = null;

    /**
     * Starts the thread at once, so the looper and the static handler exist by the time
     * getInstance returns.
     */
    private AudioUploadThread() {
        super(TAG);
        start();
    }

    /**
     * Lazily creates the single instance; the second null check inside the lock stops two racing
     * callers from each creating and starting a thread.
     */
    public static AudioUploadThread getInstance() {

        if (instance == null) {
            synchronized (AudioUploadThread.class) {
                if (instance == null) {
                    instance = new AudioUploadThread();
                }
            }
        }
        return instance;
    }

    /**
     * Produces one mu-law byte per 16-bit sample, so the output has the same length as the input;
     * for example, 683 samples give 683 bytes.
     */
    private byte[] toG711(short[] buffer) {
        byte[] out = new byte[buffer.length];
        for (int i = 0; i < out.length; i++) {
            // Scale the PCM sample up and encode it as G.711 mu-law
            out[i] = MuLawEncoder.encode(buffer[i] * 3);
        }
        return out;
    }

    /**
     * Builds the text of an HTTP/1.0 POST header with Basic authorization from defaultCredentials,
     * the current host and port, and a zero Content-Length, ending with the blank line that closes
     * a header block. Returns null if building throws. speakTask only logs the result.
     */
    private String buildRequestHeader() {
        StringBuffer header = null;
        try {
            header = new StringBuffer();
            header.append("POST ");
            header.append(uploadPath);
            header.append(" HTTP/1.0\r\n");
            header.append("Cache-Control: no-cache\r\n");
            header.append("User-Agent: Viewer" + "\r\n");

            header.append("Authorization: Basic ");
            header.append(Base64.encodeBytes(defaultCredentials.getBytes()));
            header.append("\r\n");

            header.append("Host:");
            header.append(host);
            header.append(":");
            header.append(port);
            header.append("\r\n");

            header.append("Content-Length:0");
            header.append("\r\n");

            header.append("\r\n");

            if (debug) {
                Log.d(TAG, "===>Header:" + header.toString());
            }

        } catch (Exception e) {
            Log.e(TAG, "===>Exception Header:" + e.getMessage());
            return null;
        }
        return header.toString();
    }


    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Runs the speak task on the looper it is bound to; the task is held weakly, while the
     * singleton's speakTask field keeps it reachable.
     */
    static class SpeakHandler extends Handler {
        WeakReference<Runnable> taskRef;

        SpeakHandler(Runnable runnable, Looper looper) {
            super(looper);
            taskRef = new WeakReference<Runnable>(runnable);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_START_SPEAK:
                    // Posting rather than running inline queues the task behind any pending work
                    // on the same background thread.
                    post(taskRef.get());
                    break;
            }
        }
    }

    /**
     * Returns immediately; the recording and the connection happen later on the handler thread,
     * and results arrive only through the listeners.
     */
    public void startSpeaking(String host,
                              String username,
                              String password,
                              String videoToken,
                              VideoPlayerInterfaces.AudioStatusListener audioStatusListener,
                              VideoPlayerInterfaces.AudioErrorListener audioErrorListener
                              ) {

        // Rejects the call when the thread has no looper, start() has not yet created the handler,
        // or a session is already marked busy.
        if (getLooper() == null || handler == null || busy) {

            if (debug) {
                Log.d(TAG, "===>Handler not initialized");
            }
            return;
        } else {
            if (debug) {
                Log.d(TAG, "===>Handler  initialized");
                synchronized (this) {
                    busy = true;
                }
            }
        }

        this.username = username;
        this.password = password;
        this.videoToken = videoToken;
        sending = false;
        sending = true;

        if (debug) {
            Log.i(TAG, "===>Attempting Connection  to:  " + host);
        }
        // host is used as a full URL: speakTask appends the video token with '&', so it is
        // expected to carry a query string already.
        this.host = host;

        // A listener is taken only when none is stored yet; it stays until clearListeners sets
        // both back to null.
        if (statusListener == null) {
            statusListener = audioStatusListener;
        }
        if (errorListener == null) {
            errorListener = audioErrorListener;
        }
        // The handler turns this message into a post of speakTask on the background looper.
        handler.sendEmptyMessage(MSG_START_SPEAK);
    }

    /**
     * Only clears the flag; the send loop exits after its current read, then the task reads the
     * response and releases the recorder and connection.
     */
    public void stopSpeaking() {
        if (debug) {
            Log.i(TAG, "Ending call!");
        }
        sending = false;
    }

    public void clearListeners() {
        errorListener = null;
        statusListener = null;
    }

    /**
     * Runs one whole session on the handler thread: recorder creation, HTTPS connect,
     * record-and-send loop, response check, then cleanup in finally. Failures map to
     * MIC_INIT_ERROR, UPLOAD_ERROR, CONNECTION_FAIL for IOException, or UNKNOWN for other
     * exceptions.
     */
    private Runnable speakTask = new Runnable() {
        @Override
        public void run() {
            AudioRecord recorder = null;
            HttpsRequest httpRequest = null;
            if (debug) {
                Log.i(TAG, "===>SPEAK thread started");
            }

            // Urgent-audio priority lowers the chance of gaps while this thread reads from the
            // microphone.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            // bufferSize counts bytes and each PCM 16-bit sample takes two, so the default 1366
            // gives 683 samples per read, about 85 ms of audio at 8000 Hz.
            int  samplesPerRead = bufferSize / 2;
            // short used as audio encoding is set to PCM 16BIT
            short[] lin = new short[samplesPerRead];
            InputStream in = null;
            try {
                recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, SAMPLE_RATE,
                        AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, bufferSize);

                if (statusListener != null) {
                    statusListener.onStatusChange(VideoPlayerInterfaces.AudioStatusCode.MIC_INITIALIZED);
                }

                httpRequest = new HttpsRequest(context);
                httpRequest.setConnectTimeout(CONNECT_TIMEOUT_MS);

                String auth = "Basic " + Base64.encodeBytes((username + ":" + password).getBytes());
                String cameraURL = host + "&X-videoToken=" + URLEncoder.encode(videoToken, "utf-8");
                Log.d(TAG, "===>cameraURL" + host);
                httpRequest.setUrl(cameraURL)
                        .setMethod("POST")
                        .addHeader("Authorization", auth);

                if (debug) {
                    Log.i(TAG, "===>before connection: " + samplesPerRead);
                }

                // open() returns null when building the connection fails; connect() then throws
                // and the generic catch reports UNKNOWN.
                HttpsURLConnection httpsURLConnection = httpRequest.open();
                // The connection is made, and CONNECTED reported, before the recorder state is
                // checked, so MIC_INIT_ERROR can follow a CONNECTED status.
                httpsURLConnection.connect();

                if (debug)
                    Log.i(TAG, "===>before audio Recorder initialized. Buff Size: " + samplesPerRead);
                if (statusListener != null) {
                    statusListener.onStatusChange(VideoPlayerInterfaces.AudioStatusCode.CONNECTED);
                }

                if (debug && recorder != null) {
                    Log.i(TAG, "===>audio recorder state = : " + recorder.getState());
                }

                // A recorder that could not claim the microphone stays uninitialized; that case
                // skips the upload and reports MIC_INIT_ERROR.
                if (recorder != null && recorder.getState() == AudioRecord.STATE_INITIALIZED) {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        if (NoiseSuppressor.isAvailable()) {
                            Log.i(TAG, "===>audio noise suppressor initialized: ");
                            // The effect is attached to this recorder's audio session id, so it
                            // acts on this recording.
                            NoiseSuppressor.create(recorder.getAudioSessionId());
                        } else {
                            Log.i(TAG, "===>audio noise suppressor not init: ");
                        }
                        if (AcousticEchoCanceler.isAvailable()) {
                            Log.i(TAG, "===>audio echo canceller initialized: ");
                            AcousticEchoCanceler.create(recorder.getAudioSessionId());
                        }
                    }
                    if (debug) {
                        Log.i(TAG, "===>audio Recorder initialized:xxx ");
                    }

                    String header = buildRequestHeader();

                    Log.i(TAG, "===> header" + header);

                    // Getting the output stream opens the request body for writing, which relies
                    // on HttpsRequest enabling output for non-GET methods.
                    DataOutputStream outputStream = new DataOutputStream(httpsURLConnection.getOutputStream());
                    if (debug) {
                        Log.i(TAG, "===>Packet destination: " + host.toString());
                    }
                    recorder.startRecording();
                    int total = 0;

                    while (sending) {

                        if (debug) {
                            Log.i(TAG, "===>Sending Data!");
                        }
                        // Blocks until up to samplesPerRead samples arrive and returns how many
                        // were read, or a negative error code.
                        int samplesRead = recorder.read(lin, 0, samplesPerRead);

                        if (debug) {
                            Log.i(TAG, "===>bytes read: " + host + " " + samplesRead);
                        }
                        // Zero or an error code sends nothing and loops again while sending is
                        // still set.
                        if (samplesRead <= 0)
                            continue;

                        if (outputStream != null) {
                            if (debug) {
                                Log.i(TAG, "===> Total bytes length sent: to: " + host + " " + lin.length);
                            }
                            // toG711 encodes the whole array, but only the first samplesRead
                            // bytes, one per freshly read sample, are written.
                            outputStream.write(toG711(lin), 0, samplesRead);
                            // Flushing each chunk pushes audio out as it is recorded instead of
                            // letting it collect in the stream buffer.
                            outputStream.flush();
                            total += samplesRead;
                            if (debug) {
                                Log.i(TAG, "===> Total bytes sent: to: " + host + " " + total);
                            }
                        } else {
                            Log.e(TAG, "===> Closed Stream");
                        }
                    }

                    // Reading the input stream after the loop gets the server's reply; lines are
                    // collected up to the first empty line or end of stream, each preceded by a
                    // newline.
                    StringBuffer sb = new StringBuffer();
                    in = httpsURLConnection.getInputStream();

                    if (in != null) {
                        InputStreamReader is = new InputStreamReader(in);
                        BufferedReader br = new BufferedReader(is);
                        String line;
                        while ((line = br.readLine()) != null) {
                            if(line.isEmpty()){
                                break;
                            }
                            sb.append("\n");
                            sb.append(line);

                        }
                        Log.d(TAG, "===>Response: " + sb.toString());
                        is.close();
                        br.close();
                    }

                    if (in != null)
                        in.close();
                    if (outputStream != null)
                        outputStream.close();

                    String response = sb.toString();

                    // An empty reply counts as an upload failure; a non-empty one reports UPLOADED
                    // only when the chosen line contains "200 OK" after its first colon.
                    if (!response.isEmpty()) {
                        String[] array = response.split("\\n");
                        if (array != null && array.length > 0) {
                            // Because of the leading "\n", array[0] is empty and array[2] is the
                            // second line read, or array[1] the only one. For "Status: 200 OK",
                            // the text after the first colon is " 200 OK".
                            String statusLine = array[Math.min(2, array.length - 1)];

                            String[] responseLine = statusLine.split(":");
                            if (responseLine != null && responseLine.length > 0) {
                                String responseCode = responseLine[1];
                                if (responseCode.contains("200 OK") && statusListener != null) {
                                    statusListener.onStatusChange(VideoPlayerInterfaces.AudioStatusCode.UPLOADED);
                                }
                            }
                        }
                    } else {
                        if (errorListener != null) {
                            errorListener.onError(VideoPlayerInterfaces.AudioErrorCode.UPLOAD_ERROR);
                        }
                    }

                } else {
                    Log.e(TAG, "===>Audio Recorder not initialized!");
                    if (errorListener != null) {
                        errorListener.onError(VideoPlayerInterfaces.AudioErrorCode.MIC_INIT_ERROR);
                    }
                }

            } catch (IOException e) {
                Log.e(TAG, "===>IOException: " + e.toString());
                if (errorListener != null) {
                    errorListener.onError(VideoPlayerInterfaces.AudioErrorCode.CONNECTION_FAIL);
                }
            } catch (Exception e) {
                Log.e(TAG, "===>Unknown: " + e.toString());
                if (errorListener != null) {
                    errorListener.onError(VideoPlayerInterfaces.AudioErrorCode.UNKNOWN);
                }
            } finally {
                if (httpRequest != null) {
                    Log.e(TAG, "===>Releasing connection!");
                    try {
                        httpRequest.disconnect();
                    } catch (Exception ex) {

                    }
                }
                // Stops and releases the recorder only when it reached an initialized state;
                // clearing sending and busy last lets the next startSpeaking call through.
                if (recorder != null && recorder.getState() >= AudioRecord.STATE_INITIALIZED) {
                    recorder.stop();
                    recorder.release();
                }
                sending = false;
                synchronized (this) {
                    busy = false;
                }
            }
        }
    };

    @Override
    public void start() {
        // The thread has to be started before getLooper can hand back a looper for the handler.
        super.start();
        // RETRIEVE AUDIO RECORDER MINIMUM BUFFER SIZE
        int res = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        // Keeps the larger of the current size and the platform minimum; a negative error code
        // from getMinBufferSize leaves it unchanged. For example, a minimum of 640 keeps 1366,
        // while 2048 raises it to 2048.
        bufferSize = res <= bufferSize ? bufferSize : res;
        handler = new SpeakHandler(speakTask, getLooper());
        handler.removeCallbacks(speakTask);

    }
}

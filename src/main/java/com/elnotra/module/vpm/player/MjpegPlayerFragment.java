/*
 * Plays a camera feed delivered over HTTPS as JPEG frames, drawing each decoded bitmap into an
 * OpenGL surface view added to this fragment. checkInternet starts a ConnectTask, which opens an
 * authenticated connection with retries on a background thread and wraps the response body in a
 * frame stream. Back on the main thread, that stream is stored in mjpegInputStream, an MjpegThread
 * is started to read frames into the view, and an IdleCheckTask is scheduled every five seconds to
 * watch the data rate and the session deadline. The playback thread, the idle check and
 * stopPlayback share isPlaying, mjpegInputStream, playingReported and the byte counter.
 * cancelConnectionTimeout tears down the timer and the task, then stops playback.
 */
package com.elnotra.module.vpm.player;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.elnotra.module.vpm.render.FixedPipeVideoView;
import com.elnotra.module.vpm.render.ShaderVideoView;
import com.elnotra.module.vpm.render.VideoSurface;
import com.elnotra.module.vpm.utils.DummyZoomMath;
import com.elnotra.module.vpm.utils.HttpsRequest;
import com.elnotra.module.vpm.utils.JpegFrameSource;
import com.elnotra.module.vpm.utils.MjpegInputStream;
import com.elnotra.module.vpm.utils.VideoPlayerInterfaces.ErrorCode;
import com.elnotra.module.vpm.utils.VideoPlayerInterfaces.StatusCode;
import com.normetro.http.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;

public class MjpegPlayerFragment extends BaseVideoFragment {
  private static final String TAG = MjpegPlayerFragment.class.getName();

  private GLSurfaceView videoView;
  private ConnectTask connectTask = null;
  private Timer idleCheckTimer = null;
  private MjpegInputStream mjpegInputStream = null;
  private boolean isPlaying = false;
  /**
   * True once PLAYING has been reported for the current connection; cancelConnectionTimeout clears
   * it so the next connection reports PLAYING again.
   */
  private boolean playingReported = false;
  /**
   * Start of the current data-rate window; together with bytesSinceRateCheck it is reset by
   * startPlayback and by each completed measurement.
   */
  private long rateWindowStart;
  private long bytesSinceRateCheck;
  private static final long IDLE_CHECK_INTERVAL_MS = 5000;
  private HttpsRequest httpsRequest;

  private MjpegThread mjpegThread;

  /**
   * One thread per startPlayback call; it captures the stream that is current when it is
   * constructed, so mjpegInputStream must be set before it is created.
   */
  public class MjpegThread extends Thread {
    /**
     * Set from the caller's thread and consumed on the next frame that decodes, so at most one
     * snapshot is taken per request.
     */
    private boolean snapshotRequested = false;
    // The stream of the connection this thread plays; a newer connection's replaces it and ends the loop.
    private final MjpegInputStream stream = mjpegInputStream;

    public void requestSnapshot(){
      snapshotRequested = true;
    }
    @Override
    public void run() {
      isPlaying = true;
      // The loop runs only while playback is on and this thread's stream is still the fragment's
      // current one.
      while (isPlaying && stream == mjpegInputStream) {
        try {
          if (surfaceReady) {
            if (mjpegInputStream != null) {
              // While a multi-touch gesture is active, no frames are read, but PLAYING can still
              // be reported.
              if (((VideoSurface) videoView).isMultiTouch()) {
                markPlaying();
              } else if (isPlaying) {
                Bitmap bm = stream.readFrame();
                if (bm != null) {
                  if (snapshotRequested) {
                    snapshotRequested = false;
                    if (snapshotConsumer != null) {
                      snapshotConsumer.updateSnapshot(bm);
                    }
                  }
                  ((VideoSurface) videoView).setBmpRecalculate(bm);
                  // The bytes the stream reports feed the data rate that IdleCheckTask measures.
                  bytesSinceRateCheck += mjpegInputStream.takeTotalBytes();
                  markPlaying();
                } else if (mjpegInputStream instanceof JpegFrameSource && playingReported) {
                  bytesSinceRateCheck += mjpegInputStream.takeTotalBytes();
                  Thread.sleep(20L);
                } else {
                  Thread.sleep(20L);
                }
              }
            } else {
              // the stream is gone, end the playback thread
              return;
            }

          } else {
            try {
              // Waits in 500 ms steps for the surface; the outer loop checks surfaceReady again
              // after each wait.
              sleep(500);
              if (debuggable)
                Log.d(TAG, "MjpegView.run Waiting for surface done");
            } catch (Exception ignored) {
              // keep waiting for the surface
            }
          }
        } catch (Exception e) {
          if (debuggable)
            Log.e(TAG, "caught exception: ", e);
          // After stopPlayback clears isPlaying and closes the stream, the read fails. That
          // failure is not reported as a playback error, nor is one of a replaced stream.
          if (isPlaying && stream == mjpegInputStream) {
            reportError(ErrorCode.ERROR_PLAYING);
            // stop the loop after an error
            isPlaying = false;
          }
        }
      }
    }

  }

  // bits per second since the last measurement, or -1 if less than timeInterval ms have passed
  private int measureDataRate(long timeInterval) {
    // Example: 62,500 bytes over a 5,000 ms span gives 8000 * 62500 / 5000 = 100,000 bits per
    // second. The 8000 turns bytes per millisecond into bits per second. The window and the
    // counter are reset only when a rate is returned, so bytes keep adding up across calls that
    // come too early.
    int dataRate;
    long endTime = System.currentTimeMillis();
    long timeSpan = endTime - rateWindowStart;
    if (timeSpan < timeInterval) {
      dataRate = -1;
    } else {
      // The product is computed in long before the cast to int.
      dataRate = (int) (8000 * bytesSinceRateCheck / timeSpan);
      bytesSinceRateCheck = 0;
      rateWindowStart = endTime;
    }
    return dataRate;
  }

  /**
   * Runs on the Timer thread, first after 5 s and then every 5 s, and does nothing while paused.
   */
  private class IdleCheckTask extends TimerTask {
    @Override
    public void run() {
      try {
        if (!paused) {
          if (playingReported) {
            // With a 5 s period and a 1250 ms minimum, each run normally gets a rate; 0 means no
            // bytes arrived in the whole window.
            int dataRate = measureDataRate(1250);
            if (debuggable)
              Log.d(TAG, "getDataRateBps=" + dataRate);
            if (dataRate == 0) {
              if (debuggable)
                Log.i(TAG, "Idle detection found stale connection, finishing...");
              reportError(ErrorCode.ERROR_PLAYING);
              return;
            }
          }
          long curTime = System.currentTimeMillis();
          // startDeadline comes from the base class and is checked on every run, whether or not
          // playback has started.
          if (curTime > startDeadline) {
            if (debuggable)
              Log.i(TAG, "Terminate session due to SessionExpirTime");
            reportError(ErrorCode.USER_SESSION_TIMEOUT);
          }
        }
      } catch (Exception e) {
        if (debuggable)
          Log.e(TAG, "IdleCheckTimerTask.run caught " + e);
      }
    }
  }

  private class ConnectTask extends AsyncTask<Void, Integer, MjpegInputStream> {

    @Override
    protected void onPreExecute() {
      // Runs on the main thread and restarts the connection timeout; markPlaying removes it once
      // the first frame is shown.
      reportStatus(StatusCode.CONNECTING);
      handler.removeCallbacks(connectionTimeoutRunnable);
      handler.postDelayed(connectionTimeoutRunnable, connectionTimeout);
    }

    protected MjpegInputStream openStream(Void... params) {
      MjpegInputStream inputStream = null;
      InputStream is = null;
      try {
        // Leaves without connecting if the fragment is paused, this task was cancelled, or an
        // error was already reported.
        if (paused || isCancelled() || errorReported) {
          if (debuggable)
            Log.d(TAG, "doInBackground early exit since mIsClosing==true");
          reportError(ErrorCode.UNKNOWN);
          return null;
        }
        if (TextUtils.isEmpty(cameraUrl)) {
          reportError(ErrorCode.INVALID_URL);
          return null;
        }

        int retryCount = 0;
        // up to 3 connection attempts
        do {
          if (isCancelled()) {
            break;
          }
          // Disconnects the previous attempt's request before replacing httpsRequest.
          closeConnection();
          httpsRequest = new HttpsRequest(getActivity());

          // The token is URL-encoded and joined with '&', so cameraUrl is expected to already
          // carry a query string.
          String url =
                  cameraUrl + "&X-videoToken="
                          + URLEncoder.encode(videoToken, "utf-8");

          // Basic authentication: "user:password" encoded in Base64.
          String encodedString = Base64.encodeBytes((cameraUser + ":" + cameraPassword).getBytes());

          httpsRequest.setUrl(url).setMethod("GET").addHeader("Authorization", "Basic " + encodedString);

          if (debuggable)
            Log.d(TAG, "Connecting to " + cameraUrl + " retryCount=" + (retryCount + 1));

          HttpsURLConnection connection = httpsRequest.open();
          connection.connect();

          if (isCancelled()) {
            if (debuggable)
              Log.d(TAG, "Thread isCancelled, early return. retryCount=" + (retryCount + 1));
            closeConnection();
            return null;
          }

          int status = connection.getResponseCode();
          if (debuggable)
            Log.d(TAG, "Request finished, status = " + status + " retryCount=" + (retryCount + 1));
          // A 200 response keeps the body stream and ends the retry loop.
          if (status == HttpsURLConnection.HTTP_OK) {
            is = connection.getInputStream();
            break;
          }

          // A status of 400 or more ends retrying only if more than maxPauseDuration has passed
          // since lastPausedTime; among those, only 401 reports UNAUTHORIZED. Any other status is
          // retried until maxRetryCount attempts have been made.
          if (status >= 400) {
            if (System.currentTimeMillis() - lastPausedTime > maxPauseDuration) {
              if (debuggable)
                Log.e(TAG, "Terminating session due to aggressiveCameraTimeoutCheck and " +
                        "status=" + status);
              if (status == HttpsURLConnection.HTTP_UNAUTHORIZED) {
                reportError(ErrorCode.UNAUTHORIZED);
              }
              break;
            }
          }

          if (debuggable)
            Log.d(TAG, "HTTP request returned :" + status + " retryCount=" + (retryCount + 1));

          retryCount++;
        } while (retryCount < maxRetryCount);


        if (is != null && !isCancelled()) {
          reportStatus(StatusCode.CONNECTED);
          reportStatus(StatusCode.BUFFERING);
          // The frame reader is chosen by URL: one containing "image.mjpeg" gets an
          // MjpegInputStream, and any other gets a JpegFrameSource.
          if (cameraUrl.contains("image.mjpeg")) {
            inputStream = new MjpegInputStream(is);
          } else {
            inputStream = new JpegFrameSource(is);
          }

        } else {

          // With no body stream, or after cancellation, the connection is closed and attemptCount
          // is set to maxRetryCount.
          closeConnection();
          attemptCount = maxRetryCount;
          return null;
        }
      } catch (IOException e) {
        if (debuggable) {
          Log.e(TAG, "Request failed-IOException " + e);
        }

        // inputStream is still null here, so null is returned and onConnected handles it as a
        // failed connection.
        reportError(ErrorCode.CONNECTION_FAIL);
      } catch (Exception e) {
        if (debuggable)
          Log.e(TAG, "doInBackground caught " + e);
        reportError(ErrorCode.CONNECTION_FAIL);
      }
      return inputStream;
    }

    /**
     * Runs on the main thread; a cancelled task leaves the current playback untouched.
     */
    protected void onConnected(MjpegInputStream stream) {
      if (debuggable)
        Log.d(TAG, "onPostExecute ");
      if (isCancelled()) {
        if (debuggable)
          Log.d(TAG, "onPostExecute isCancelled()==true, early return");
        return;
      }
      if (stream != null) {
        // Set before startPlayback, because the new MjpegThread captures mjpegInputStream when it
        // is constructed.
        mjpegInputStream = stream;
        startPlayback();

        // Replaces any earlier idle timer, so only one IdleCheckTask runs per connection.
        if (idleCheckTimer != null) {
          idleCheckTimer.cancel();
        }
        idleCheckTimer = new Timer();
        idleCheckTimer.schedule(new IdleCheckTask(), IDLE_CHECK_INTERVAL_MS, IDLE_CHECK_INTERVAL_MS);
      } else {
        if (debuggable)
          Log.e(TAG, "onPostExecute unable to connect to camera");
        reportError(ErrorCode.CONNECTION_FAIL);
      }
    }

    @Override
    protected MjpegInputStream doInBackground(Void... params) {
      return openStream(params);
    }

    @Override
    protected void onPostExecute(MjpegInputStream result) {
      onConnected(result);
    }
  }

  /**
   * Arguments are stored only when exactly five values are given, in the order URL, token, user,
   * password, direct-play; any other count leaves the bundle empty.
   */
  public static MjpegPlayerFragment newInstance(String... params) {
    MjpegPlayerFragment f = new MjpegPlayerFragment();
    Bundle args = new Bundle();

    if (params != null && params.length == 5) {
      args.putString("camera_url", params[0]);
      args.putString("video_token", params[1]);
      args.putString("camera_user", params[2]);
      args.putString("camera_pwd", params[3]);
      args.putString("direct_play", params[4]);
    }
    f.setArguments(args);
    return f;
  }

  private void startPlayback() {
    if (mjpegInputStream == null) {
      if (debuggable)
        Log.e(TAG, "startPlayback null inputStream");

      reportError(ErrorCode.CONNECTION_FAIL);
      return;
    }

    // Clearing isPlaying lets an old thread's loop end. The new thread sets the flag again when it
    // starts; an old thread still running then ends as its stream is no longer mjpegInputStream.
    if (isPlaying || mjpegThread != null) {
      isPlaying = false;
      mjpegThread = null;
    }

    // Starts a new rate window so the first measurement covers only this stream.
    rateWindowStart = System.currentTimeMillis();
    bytesSinceRateCheck = 0;
    if (debuggable)
      Log.d(TAG, "startPlayback");
    mjpegThread = new MjpegThread();
    mjpegThread.start();

  }

  /**
   * Clears isPlaying right away so the playback loop ends, then does the closing work on a new
   * thread so the caller is not blocked by network I/O.
   */
  private void stopPlayback() {
    if (debuggable)
      Log.d(TAG, "stopPlayback");

    if (!isPlaying) {
      if (debuggable)
        Log.d(TAG, "stopPlayback early return - already stopping");
      return;
    } else {

      isPlaying = false;
    }

    new Thread() {
      public void run() {
        if (debuggable)
          Log.d(TAG, "stopPlayback() start Thread.run()");

        try {
          closeConnection();

          // The stream is closed and cleared only on Gingerbread or later; closing it makes a
          // pending read in the playback thread fail and end its loop.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            if (mjpegInputStream != null) {
              mjpegInputStream.close();
              mjpegInputStream = null;
            }
          }
        } catch (Exception e) {
          if (debuggable)
            Log.e(TAG, "catch Exception hit in stopPlayback close inputstream");
        }

        if (debuggable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
          Log.d(TAG, "stopPlayback() finished mjpegInputStream.close()");

        try {
          if (mjpegThread != null) {
            // Waits at most 200 ms for the playback thread to finish.
            mjpegThread.join(200);
          }
        } catch (Exception e) {
          if (debuggable)
            Log.e(TAG, "catch Exception hit in stopPlayback", e);
        }

        mjpegThread = null;
        if (debuggable)
          Log.d(TAG, "stopPlayback() finished mjpegViewThread.join()");
      }
    }.start();
  }

  private void closeConnection() {
    if (httpsRequest != null) {
      httpsRequest.disconnect();
    }
  }

  /**
   * Acts only on the first call for a connection and never while paused: it cancels the connection
   * timeout, records startTime and reports PLAYING.
   */
  private void markPlaying() {
    if (!playingReported && !paused) {
      handler.removeCallbacks(connectionTimeoutRunnable);
      playingReported = true;
      startTime = System.currentTimeMillis();
      reportStatus(StatusCode.PLAYING);

    }
  }

  /**
   * Unless an error has been reported, any running connect task is cancelled before a new one
   * starts, so only the newest connection attempt hands its stream to onConnected.
   */
  @Override
  protected void checkInternet() {
    super.checkInternet();
    if (!errorReported) {
      if (connectTask != null) {
        connectTask.cancel(true);
      }
      connectTask = new ConnectTask();
      connectTask.execute();
    }
  }

  @Override
  protected void cancelConnectionTimeout() {
    super.cancelConnectionTimeout();
    try {
      // Cleared so that the next connection reports PLAYING again.
      playingReported = false;

      if (idleCheckTimer != null) {
        idleCheckTimer.cancel();
        idleCheckTimer = null;
      }

      if (connectTask != null) {
        connectTask.cancel(true);
        connectTask = null;
      }
    } catch (Exception e) {
      if (debuggable)
        Log.e(TAG, "Exception on closing video:", e);
    }
    // Runs after the timer and task are cancelled, so neither of them can restart playback that is
    // being stopped.
    stopPlayback();
  }

  @Override
  public void requestSnapshot() {
    if (isPlaying) {
      if(mjpegThread != null){
        mjpegThread.requestSnapshot();
      }
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    View root = super.onCreateView(inflater, container, savedInstanceState);

    // Makes the fragment's root fill its parent.
    ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
    root.setLayoutParams(lp);
    return root;
  }

  @Override
  public void onStart() {
    super.onStart();
    if (videoView != null) {
      // Keeps the GL render thread in step with the fragment: it resumes on start and pauses on
      // stop.
      videoView.onResume();
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    if (videoView != null) {
      videoView.onPause();
    }
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    reportStatus(StatusCode.PREPARED);
    try {

      // Uses a DummyZoomMath when no zoom math was supplied; X is inverted in either case.
      zoomMath = zoomMath == null ? new DummyZoomMath() : zoomMath;
      zoomMath.setInverseX(true);
      // Above Gingerbread MR1 the shader-based view is used; otherwise the fixed-pipeline view.
      if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
        videoView = new ShaderVideoView(getActivity(), zoomMath);
      } else {
        videoView = new FixedPipeVideoView(getActivity(), zoomMath);
      }

      ((VideoSurface) videoView).setAspectRatioListener(aspectRatioListener);
      ((VideoSurface) videoView).setSurfaceEventsListener(surfaceCallback);
      FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
      videoView.setLayoutParams(lp);
      ((ViewGroup) view).addView(videoView);
    } catch (Exception e) {
      if (debuggable)
        Log.d(TAG, "Error", e);
    }

    // Forwards every touch to surfaceTouchListener when one is set, and returns true so the root
    // consumes all touch events.
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        if (surfaceTouchListener != null) {
          surfaceTouchListener.onSurfaceTouchEvent(event);
        }
        return true;
      }
    });
  }
}

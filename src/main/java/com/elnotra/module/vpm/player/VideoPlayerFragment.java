/*
 * Plays a camera stream through one of two backends: a bridge client that feeds RTSP packets to an
 * H.264 decoder, or Android's MediaPlayer. onCreateView builds the connection parameters from the
 * fragment arguments, and checkInternet starts a ConnectTask that replaces the bridge client with
 * a new one reporting back to this fragment. The bridge callbacks drive playback: onParams picks
 * the backend, onRtspUrl starts it, onFrame feeds packets, and onReady, onStatus and onError track
 * reconnects, session expiry and failures. Size reports from either backend end in
 * onSurfaceSizeChanged. cancelConnectionTimeout tears down the task, the client and the active
 * player.
 */
package com.elnotra.module.vpm.player;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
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
import android.widget.MediaController;

import com.elnotra.module.vpm.bridge.BridgeApplet;
import com.elnotra.module.vpm.bridge.BridgeListener;
import com.elnotra.module.vpm.bridge.BridgeSSLSocket;
import com.elnotra.module.vpm.render.VideoSurfaceView;
import com.elnotra.module.vpm.rtsp.RtspStream;
import com.elnotra.module.vpm.utils.AbstractZoomMath;
import com.elnotra.module.vpm.utils.DummyZoomMath;
import com.elnotra.module.vpm.utils.VideoPlayerInterfaces;
import com.elnotra.module.vpm.zoom.SizeChangeListener;
import com.normetro.network.Socket;

import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Properties;

public class VideoPlayerFragment extends BaseVideoFragment implements
    AudioManager.OnAudioFocusChangeListener,
    BridgeListener,
    SizeChangeListener, BaseVideoFragment.MediaPlayerListener {

  private static final String TAG = VideoPlayerFragment.class.getName();

  /**
   * Connects off the UI thread; onPreExecute runs first on the UI thread and arms the connection
   * timeout before doInBackground builds and starts the bridge client.
   */
  public class ConnectTask extends AsyncTask<Void, Object, Void> {

    // opens the bridge connection to the camera
    @Override
    protected Void doInBackground(Void... params) {
      try {
        // A task started after pausing, cancelling or an earlier error reports UNKNOWN and creates
        // no client.
        if (paused || isCancelled() || errorReported) {
          if (debuggable)
            Log.d(TAG, "doInBackground early exit since mIsClosing==true");
          reportError(VideoPlayerInterfaces.ErrorCode.UNKNOWN);
        } else {
          // Label names the bridge client receives along with connectionParams, which onCreateView
          // filled before any task runs.
          HashMap<String, String> connectionLabels = new HashMap<String, String>();
          connectionLabels.put("strBuffering", "buffering");
          connectionLabels.put("strWaitingForCamera", "waiting");
          connectionLabels.put("strConnectingSecurely", "connectingSecurely");
          connectionLabels.put("strCannotConnectToCameraPlain", "cannotConnectToCameraPlain");
          connectionLabels.put("strVideoPaused", "videopaused");

          if (debuggable)
            Log.d(TAG, "doInBackground connecting to " + cameraUrl);

          // Rechecked just before the client is replaced; unlike the first check, this exit
          // reports no error.
          if (paused || isCancelled()) {
            return null;
          }
          // The previous client is stopped before a new one is built, so frames and callbacks only
          // come from the latest client.
          if (streamClient != null) {
            streamClient.stop();
          }
          streamClient = new BridgeApplet(VideoPlayerFragment.this, connectionParams, connectionLabels);
          streamClient.start();
        }
      } catch (Exception e) {
        if (debuggable)
          Log.e(TAG, "doInBackground caught " + e, e);
      }
      return null;
    }

    // reports the connecting state and arms the connection timeout
    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      reportStatus(VideoPlayerInterfaces.StatusCode.CONNECTING);
      // Removing the pending runnable first means repeated connects leave exactly one timeout
      // scheduled, measured from the latest attempt.
      handler.removeCallbacks(connectionTimeoutRunnable);
      handler.postDelayed(connectionTimeoutRunnable, connectionTimeout);
    }
  }

  /**
   * Selects the active backend: set true by startMediaPlayer and false by configureRtsp, then read
   * by playback, sizing, reconnect and teardown code.
   */
  private boolean usingMediaPlayer;
  private VideoSurfaceView surfaceView;
  private MediaController mediaController;
  private AudioManager audioManager;
  /**
   * The current bridge client; ConnectTask replaces it and cancelConnectionTimeout detaches it
   * before stopping it.
   */
  private BridgeApplet streamClient;
  private ConnectTask connectTask;
  private RtspStream rtspPlayer;
  private HashMap<String,String> connectionParams = new HashMap<>();
  private MediaPlayer mMediaPlayer = null;

  /**
   * Arguments are stored only when exactly five strings are given, in the order url, token, user,
   * password, direct_play; for example two strings leave the bundle empty.
   */
  public static VideoPlayerFragment newInstance(String... data) {
    VideoPlayerFragment videoPlayerFragment = new VideoPlayerFragment();
    Bundle bundle = new Bundle();
    if (data != null && data.length == 5) {
      bundle.putString("camera_url", data[0]);
      bundle.putString("video_token", data[1]);
      bundle.putString("camera_user", data[2]);
      bundle.putString("camera_pwd", data[3]);
      bundle.putString("direct_play", data[4]);
    }
    videoPlayerFragment.setArguments(bundle);

    return videoPlayerFragment;
  }

  /**
   * Builds a new H.264 decoder that draws into the surface view and reports its decoded size back
   * through onSizeChanged; onParams releases any earlier decoder first.
   */
  private void configureRtsp(Properties connectionParams) {
    usingMediaPlayer = false;
    rtspPlayer = RtspStream.create(RtspStream.CodecType.RTSP_H264);
    rtspPlayer.setDebug(debuggable);
    rtspPlayer.configureVideo(surfaceView);
    rtspPlayer.setSizeListener(this);
    rtspPlayer.configure(connectionParams);

  }

  /**
   * On the RTSP path the connection timeout is cancelled before start; on the MediaPlayer path it
   * stays armed until onPrepared, because prepareAsync returns before the stream is ready. Any
   * exception here becomes ERROR_PLAYING.
   */
  private void startPlayback(String playerStringUrl) {
    if (TextUtils.isEmpty(playerStringUrl)) {
      reportError(VideoPlayerInterfaces.ErrorCode.ERROR_PLAYING);
      return;
    } else {
      try {
        if (!usingMediaPlayer) {
          handler.removeCallbacks(connectionTimeoutRunnable);
          rtspPlayer.setUri(playerStringUrl);
          rtspPlayer.start();
        } else {
          mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
          mMediaPlayer.setDataSource(playerStringUrl);
          mMediaPlayer.prepareAsync();
        }
      } catch (Exception e) {
        if (debuggable)
          Log.d(TAG, "Error", e);
        reportError(VideoPlayerInterfaces.ErrorCode.ERROR_PLAYING);
        return;
      }
    }
  }

  /**
   * Case-insensitive substring test: "H264" or "video/h264" gives H264, while anything else, such
   * as "MJPEG", falls to MPEG.
   */
  private VideoCodec parseVideoCodec(String videoFormat) {
    return videoFormat.toLowerCase().contains("h264") ? VideoCodec.H264 : VideoCodec.MPEG;
  }

  private boolean isKitKatOrLater() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
  }

  private void bindVideoRender() {
    if (surfaceView != null) {
      surfaceView.bindPlayerSurface(mMediaPlayer);
    } else {
      reportError(VideoPlayerInterfaces.ErrorCode.UNKNOWN);
    }
  }

  /**
   * Does nothing if a player already exists. The new player reports completion, preparation,
   * errors, info and size to this fragment, audio focus is requested, and the player is bound to
   * the surface, which reports UNKNOWN if no view exists.
   */
  private void startMediaPlayer() {
    if (mMediaPlayer == null) {
      usingMediaPlayer = true;
      mMediaPlayer = new MediaPlayer();
      mMediaPlayer.setOnCompletionListener(this);
      mMediaPlayer.setOnPreparedListener(this);
      mMediaPlayer.setOnErrorListener(this);
      mMediaPlayer.setScreenOnWhilePlaying(true);
      mMediaPlayer.setOnInfoListener(this);
      mMediaPlayer.setOnVideoSizeChangedListener(this);
      audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
      audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
      bindVideoRender();
    }
  }

  private void releaseMediaPlayer() {
    if (mMediaPlayer != null) {
      // The player is stopped before release and the field is nulled, so a later startMediaPlayer
      // builds a fresh one. One still preparing (or idle) cannot be paused or stopped, only released.
      try {
        mMediaPlayer.pause();
        mMediaPlayer.stop();
      } catch (IllegalStateException e) {
        // not prepared yet: release below frees it all the same
      }
      mMediaPlayer.release();
      mMediaPlayer = null;
    }
  }

  /**
   * Nulling the field makes onFrame drop packets that arrive after the stop.
   */
  private void releaseRtsp() {
    if (rtspPlayer != null) {
      rtspPlayer.stop();
      rtspPlayer = null;
    }
  }

  /**
   * Reconnect callback from the bridge. A reused MediaPlayer is reset to idle so startPlayback can
   * set a data source again.
   */
  @Override
  public void onReady() {
    if (debuggable)
      Log.v(TAG, "ReconnectCallback()");
    if (!paused) {
      if (getActivity() != null && usingMediaPlayer && mMediaPlayer != null) {
        if (debuggable)
          Log.v(TAG, "ReconnectCallback() reset mMediaPlayer");
        mMediaPlayer.reset();
      }

      // When the MediaPlayer path is still selected but its player was released, a new one is
      // built before playback resumes.
      if (usingMediaPlayer && mMediaPlayer == null) {
        if (debuggable)
          Log.v(TAG, "ReconnectCallback.run() null mMediaPlayer. finish()");
        startMediaPlayer();
      }

      // Reconnects within maxPauseDuration of the last start count as retries, and the count
      // reaching maxRetryCount exactly reports CONNECTION_FAIL. For example, with a limit of 3,
      // the third quick reconnect fails; a reconnect after a longer run resets the count to zero.
      creationTime = System.currentTimeMillis();
      if ((creationTime - startTime) < maxPauseDuration) {
        attemptCount++;
        if (attemptCount == maxRetryCount) {
          reportError(VideoPlayerInterfaces.ErrorCode.CONNECTION_FAIL);
        } else {
          reportStatus(VideoPlayerInterfaces.StatusCode.RECONNECTING);
        }
      } else {
        attemptCount = 0;
      }
    }
  }

  /**
   * The decoder's first size report means frames are decoding, so playback counts as PLAYING
   * before the surface is resized.
   */
  @Override
  public void onSizeChanged(int width, int height) {
    reportStatus(VideoPlayerInterfaces.StatusCode.PLAYING);
    onSurfaceSizeChanged(width, height);
  }

  /**
   * Packets that arrive before configureRtsp or after releaseRtsp are dropped.
   */
  @Override
  public void onFrame(Socket socket, ByteBuffer theData, InetSocketAddress inetSocketAddress) {
    if (rtspPlayer != null) {
      rtspPlayer.handlePacket(theData);
    }
  }

  /**
   * Ignored while paused or detached; if the surface is not ready, UNKNOWN is reported. An empty
   * URL goes to the catch below and is only logged. Otherwise CONNECTED and then BUFFERING are
   * reported before playback starts.
   */
  @Override
  public void onRtspUrl(String playerStringUrl) {
    if (debuggable)
      Log.v(TAG, "READY CALLBACK " + playerStringUrl);
    if (paused || getActivity() == null)
      return;
    if (!surfaceReady) {
      if (debuggable)
        Log.v(TAG, "READY CALLBACK early return since !mIsSurfaceCreated");
      reportError(VideoPlayerInterfaces.ErrorCode.UNKNOWN);
      return;
    }

    try {
      if (playerStringUrl == null || TextUtils.isEmpty(playerStringUrl) || getActivity() == null) {
        throw new Exception("mMediaPlayer not found");
      } else {
        reportStatus(VideoPlayerInterfaces.StatusCode.CONNECTED);
        reportStatus(VideoPlayerInterfaces.StatusCode.BUFFERING);
        startPlayback(playerStringUrl);
      }
    } catch (Exception e) {
      if (debuggable)
        Log.e(TAG, "Exception on loading video:", e);
    }
  }

  /**
   * Before KitKat the MediaPlayer is used whatever the format; from KitKat on, only an H.264
   * format selects the RTSP decoder.
   */
  @Override
  public void onParams(Properties settings) {
    if (!isKitKatOrLater()) {
      startMediaPlayer();
    } else {
      final VideoCodec codec = parseVideoCodec((String) settings.get("video_format"));
      switch (codec) {
        case H264:
          if (debuggable)
            Log.v(TAG, "VideoEncodingCallback() video codec: h264");
          releaseRtsp();
          configureRtsp(settings);
          break;
        case MPEG:
          if (debuggable)
            Log.v(TAG, "VideoEncodingCallback() video codec: mpeg");
          startMediaPlayer();
          break;
        default:
          break;
      }
    }
  }

  /**
   * Sets both channels to 0 when muted and 1 otherwise; it has no effect on the RTSP path, which
   * has no MediaPlayer.
   */
  public synchronized void setMuted(boolean muted) {
    if (mMediaPlayer != null) {
      mMediaPlayer.setVolume(
          muted ? 0.0f : 1.0f,
          !muted ? 1.0f : 0.0f
      );
    }
  }

  /**
   * When the base check reports no error, any running connect task is cancelled with interruption
   * and a fresh one is started.
   */
  @Override
  protected void checkInternet() {
    super.checkInternet();

    if (!errorReported) {
      // cancel any previous connection, we want to try a fresh one
      if (connectTask != null) {
        connectTask.cancel(true);
      }
      connectTask = new ConnectTask();
      connectTask.execute();
    }
  }

  /**
   * The video size is read from the active backend, not from the parameters. Either size being
   * zero means it is not known yet, and nothing changes.
   */
  @Override
  protected void onSurfaceSizeChanged(int width, int height) {
    super.onSurfaceSizeChanged(width, height);

    if (debuggable) {
      Log.v(TAG, "calculateVideoSizes() using media player: " + usingMediaPlayer);
    }
    int videoWidth = 0;
    int videoHeight = 0;
    if (usingMediaPlayer) {
      if (mMediaPlayer == null) {
        return;
      }
      videoWidth = mMediaPlayer.getVideoWidth();
      videoHeight = mMediaPlayer.getVideoHeight();
    } else {
      if (rtspPlayer == null) {
        return;
      }
      videoHeight = rtspPlayer.getVideoHeight();
      videoWidth = rtspPlayer.getVideoWidth();
    }

    if (debuggable)
      Log.v(TAG, "calculateVideoSizes() width: " + videoWidth + ", height:" + videoHeight);

    if (videoHeight == 0 || videoWidth == 0) {
      return;
    }

    // Wider videos are capped at the zoom ratio, and ratioControl carries the reduction. For
    // example, 1920x1080 gives 1.778; with a zoom ratio of 1.333 the control becomes 0.75 and the
    // ratio becomes 1.333. Narrower videos keep a control of 1.
    float ratio = videoWidth / (float) videoHeight;
    float ratioControl = 1.f;

    if (ratio > zoomMath.getRatio()) {
      ratioControl = zoomMath.getRatio() / ratio;
      ratio = zoomMath.getRatio();
    }

    surfaceView.getVideoRender().setAspectRatio(ratio, ratioControl);

    // The HD flag depends only on the height compared with AbstractZoomMath.HD_MIN_HEIGHT.
    zoomMath.setHDVideo(videoHeight >= AbstractZoomMath.HD_MIN_HEIGHT);
  }

  /**
   * The message is only logged. Once startDeadline has passed, every status received while not
   * paused reports USER_SESSION_TIMEOUT again.
   */
  @Override
  public void onStatus(String message) {
    if (debuggable)
      Log.v(TAG, "StatusCallback called " + (message));
    if (paused)
      return;

    if (System.currentTimeMillis() > startDeadline) {
      if (debuggable)
        Log.i(TAG, "Terminate session due to SessionExpirTime");
      reportError(VideoPlayerInterfaces.ErrorCode.USER_SESSION_TIMEOUT);
    }
  }

  @Override
  protected void cancelConnectionTimeout() {
    super.cancelConnectionTimeout();

    try {
      if (connectTask != null) {
        connectTask.cancel(true);
        connectTask = null;
      }
      // The bridge client is stopped on its own thread, so this method does not wait for it. The
      // thread takes this client, not the one a connect task may build meanwhile.
      final BridgeApplet client = streamClient;
      streamClient = null;
      new Thread() {
        @Override
        public void run() {
          if (client != null) {
            if (debuggable)
              Log.d(TAG, "onPause().run");
            client.stop();
          }
        }
      }.start();
    } catch (Exception e) {
      if (debuggable)
        Log.e(TAG, "Exception on closing video:", e);
    }
    try {

      // Only the backend chosen by usingMediaPlayer is released.
      if (!usingMediaPlayer) {
        releaseRtsp();
      } else {
        releaseMediaPlayer();
      }

      if (mediaController != null) {
        mediaController.setEnabled(false);
        mediaController.hide();
        mediaController = null;
      }
    } catch (Exception e) {
      if (debuggable)
        Log.e(TAG, "Exception on closing video:", e);
    }
  }

  /**
   * Any bridge message containing "401" maps to UNAUTHORIZED, and every other message maps to
   * CONNECTION_FAIL.
   */
  @Override
  public void onError(String msg) {
    if (debuggable) Log.d(TAG, "ErrorCallback() " + msg + " mIsClosing=" + paused);

    if (msg.contains("401")) {
      reportError(VideoPlayerInterfaces.ErrorCode.UNAUTHORIZED);
    } else {
      reportError(VideoPlayerInterfaces.ErrorCode.CONNECTION_FAIL);
    }
  }

  @Override
  public void requestSnapshot() {
    if (surfaceView != null) {
      surfaceView.getVideoRender().requestSnapshot();
    }
  }

  /**
   * Gaining focus unmutes; a duckable loss mutes instead of lowering the volume; a full or
   * transient loss gives up focus without muting. audioManager is set in startMediaPlayer, the
   * only place focus is requested.
   */
  @Override
  public void onAudioFocusChange(int focusChange) {
    switch (focusChange) {
      case AudioManager.AUDIOFOCUS_GAIN:
      case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
        setMuted(false);
        break;
      case AudioManager.AUDIOFOCUS_LOSS:
      case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
        audioManager.abandonAudioFocus(this);
        break;
      case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
        setMuted(true);
        break;
    }
  }

  @Override
  public void onBufferingUpdate(MediaPlayer mp, int percent) {
    // Do nothing now...
  }

  @Override
  public void onCompletion(MediaPlayer mp) {
    // Do nothing now...
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    View view = super.onCreateView(inflater, container, savedInstanceState);
    view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));

    if(TextUtils.isEmpty(cameraUrl)){
      reportError(VideoPlayerInterfaces.ErrorCode.INVALID_URL);
    }else {
      try{
        String videoTokenEncoded = URLEncoder.encode( videoToken, "utf-8");
        String bridgeUrl;
        // Everything before the parameter name is kept; the old value up to the next "&" is
        // dropped, and the rest of the URL is appended after the new value.
        if (cameraUrl.indexOf("X-videoToken") > -1) {
          Integer xTokenParamEnd = cameraUrl.indexOf("&", cameraUrl.indexOf("X-videoToken"));
          // the token may be the last parameter of the url
          String urlRest = xTokenParamEnd > -1 ? cameraUrl.substring(xTokenParamEnd) : "";
          bridgeUrl =
                  cameraUrl.substring(0, cameraUrl.indexOf("X-videoToken"))
                          + "X-videoToken" + "=" + videoTokenEncoded + urlRest;
        } else {
          bridgeUrl = cameraUrl + "&X-videoToken=" + videoTokenEncoded;
        }

        // Direct play passes the camera URL unchanged and ignores the rewritten one.
        if(directPlay){
          connectionParams.put("url", cameraUrl);
        }else{
          connectionParams.put("url", bridgeUrl);
        }
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      }

      connectionParams.put("session_id", "foo");
      connectionParams.put("auth_user", cameraUser);
      connectionParams.put("auth_password", cameraPassword);
      connectionParams.put("server_ip", host);
      connectionParams.put("server_port", port);
      connectionParams.put("logging", "on");

      // The SSL socket context is set here, before any ConnectTask can open a connection.
      BridgeSSLSocket.setContext(getActivity().getApplicationContext());

      streamClient = null;
    }
    return view;
  }

  /**
   * An unsupported-media extra maps to UNSUPPORTED_FORMAT, and anything else maps to
   * ERROR_PLAYING. Returning false means MediaPlayer then calls onCompletion.
   */
  @Override
  public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
    if(extra == MediaPlayer.MEDIA_ERROR_UNSUPPORTED){
      reportError(VideoPlayerInterfaces.ErrorCode.UNSUPPORTED_FORMAT);
    }else{
      reportError(VideoPlayerInterfaces.ErrorCode.ERROR_PLAYING);
    }
    return false;
  }

  @Override
  public boolean onInfo(MediaPlayer mp, int what, int extra) {
    // Do nothing now...
    return false;
  }

  /**
   * Clears the error flag, records the start time that onReady's retry window measures from,
   * cancels the connection timeout and starts playback.
   */
  @Override
  public void onPrepared(MediaPlayer mediaPlayer) {
    try {
      errorReported = false;
      startTime = System.currentTimeMillis();
      handler.removeCallbacks(connectionTimeoutRunnable);
      mediaPlayer.start();
    } catch (Exception e) {
      if (debuggable)
        Log.e(TAG, "media player release failed", e);
    }
  }

  /**
   * The surface view's rendering follows the fragment's start and stop.
   */
  @Override
  public void onStart() {
    super.onStart();

    if (surfaceView != null) {
      surfaceView.onResume();
    }
  }

  @Override
  public void onStop() {
    super.onStop();

    if (surfaceView != null) {
      surfaceView.onPause();
    }
  }

  /**
   * Zero sizes and events that arrive while the RTSP path is active are ignored.
   */
  @Override
  public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {

    if (debuggable) {
      Log.d(TAG, "videoWidth: " + width);
    }
    if (debuggable) {
      Log.d(TAG, "videoHeight: " + height);
    }
    if (height == 0 || width == 0 || !usingMediaPlayer) {
      return;
    }
    reportStatus(VideoPlayerInterfaces.StatusCode.PLAYING);
    onSurfaceSizeChanged(width, height);
  }

  /**
   * Reports PREPARED, then adds a full-size surface view to the root, which must be a ViewGroup. A
   * DummyZoomMath is used when no zoom math was supplied. The touch listener consumes every touch
   * and forwards it only when a surface touch listener is set.
   */
  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    reportStatus(VideoPlayerInterfaces.StatusCode.PREPARED);

    try {
      zoomMath = zoomMath == null ? new DummyZoomMath() : zoomMath;
      zoomMath.setInverseX(false);

      surfaceView = new VideoSurfaceView(getActivity().getApplicationContext(), zoomMath, snapshotConsumer);
      surfaceView.setAspectRatioListener(aspectRatioListener);
      surfaceView.setSurfaceEventsListener(surfaceCallback);

      FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.MATCH_PARENT);
      surfaceView.setLayoutParams(params);

      ((ViewGroup) view).addView(surfaceView);
    } catch (Exception e) {
      if (debuggable)
        Log.d(TAG, "Error", e);
    }
    // handle touch events
    getView().setOnTouchListener(new View.OnTouchListener() {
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

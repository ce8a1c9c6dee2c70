package com.elnotra.module.vpm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

import com.elnotra.module.vpm.player.BaseVideoFragment;
import com.elnotra.module.vpm.player.MjpegPlayerFragment;
import com.elnotra.module.vpm.player.VideoPlayerFragment;
import com.elnotra.module.vpm.utils.AbstractZoomMath;
import com.elnotra.module.vpm.utils.AudioUploadThread;
import com.elnotra.module.vpm.utils.SnapshotConsumer;
import com.elnotra.module.vpm.utils.SnapshotFetcher;
import com.elnotra.module.vpm.utils.VideoPlayerInterfaces;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hosts the player fragment in this container by its view id and relays player callbacks to the
 * listeners set here.
 */
public class VideoPlayerModule extends FrameLayout implements VideoPlayerInterfaces.AudioErrorListener,
        VideoPlayerInterfaces.AudioStatusListener, VideoPlayerInterfaces.ErrorListener, VideoPlayerInterfaces.InjectorInterface,
        VideoPlayerInterfaces.StatusListener {

  private static final String TAG = VideoPlayerModule.class.getName();
  private static final AtomicInteger nextViewId = new AtomicInteger(1);
  private static int certificateResId = -1;
  private static String certificatePwd = null;

  private boolean debuggable;
  private AudioUploadThread audioSender = null;
  private VideoPlayerInterfaces.AudioErrorListener audioErrorListener;
  private VideoPlayerInterfaces.AudioStatusListener audioStatusListener;
  private VideoPlayerInterfaces.ErrorListener errorListener;
  private VideoPlayerInterfaces.StatusListener statusListener;
  private FragmentManager fragmentManager;

  public VideoPlayerModule(Context context) {
    super(context);
    initialize();
  }

  public VideoPlayerModule(Context context, AttributeSet attrs) {
    super(context, attrs);
    initialize();
  }

  public VideoPlayerModule(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initialize();
  }

  private String buildSignedParams(String app, String login) {
    // The timestamp is shifted by initialDelay before signing. The payload has the form
    // app=..;login=..;ts=..;sig=..
    long ts = System.currentTimeMillis() + BaseVideoFragment.initialDelay;
    StringBuilder sb = new StringBuilder();
    sb.append("app=").append(app).append(";login=").append(login)
            .append(";ts=").append(ts).append(";sig=").append(SignatureUtils.sign(app, login, ts));

    return sb.toString();
  }

  @SuppressLint("NewApi")
  private void initialize() {
    // Fragment transactions address this container by id, so a view without one gets a generated
    // id.
    if (getId() == NO_ID) {
      setId(generateViewId());
    }
    Context context = getContext();
    if (context != null && context instanceof Activity) {
      // Stays false for non-Activity contexts, which silences the warning logs below.
      debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
  }

  /**
   * Generate a value suitable for use in {@link #setId(int)}. This value will
   * not collide with ID values generated at build time by aapt for R.id.
   *
   * @return a generated ID value
   */
  public static int generateViewId() {
    // The counter stays within 1..0x00FFFFFF. A failed compareAndSet means another thread moved
    // the counter, so the loop retries.
    for (; ; ) {
      final int result = nextViewId.get();
      // aapt-generated IDs have the high byte nonzero
      int newValue = result + 1;
      if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
      if (nextViewId.compareAndSet(result, newValue)) {
        return result;
      }
    }
  }

  public static String getCertificatePwd() {
    return certificatePwd;
  }
  public static int getCertificateResId() {
    return certificateResId;
  }

  public static String getMjpegSessionUrl(String app, String address, String login) {
    String sessionUrl = "";
    long ts = System.currentTimeMillis() + BaseVideoFragment.initialDelay;
    // Both values get the "-m" suffix before signing, so the signature covers the suffixed values.
    login += "-m";
    app += "-m";
    StringBuilder sb = new StringBuilder();
    sb.append("app=").append(app).append(";login=").append(login)
        .append(";ts=").append(ts).append(";sig=").append(SignatureUtils.sign(app, login, ts));
    try {
      String signature = URLEncoder.encode(sb.toString(), "utf-8");
      // The token is appended with "&", so the address must already carry a query string. If
      // encoding fails, an empty string is returned.
      sessionUrl = address + "&X-videoToken=" + signature;
    } catch (UnsupportedEncodingException e) {
      // can never happen
    }
    Log.d("VPM", "getMjpegSessionUrl:" + address);
    return sessionUrl;
  }

  public static String getVersion() {
    return BuildConfig.MODULE_VERSION_NAME;
  }

  /**
   * If you use a certificate in this project, you need to tell VPM with which one.
   *
   * @param certificateRes The raw resource with the certificate
   * @param password The certificate password
   */
  public static void setCertificate(int certificateRes, String password) {
    // These are static, so they apply to every instance.
    certificateResId = certificateRes;
    certificatePwd = password;
  }

  /**
   * Ensure all listeners are cleared on close.
   */
  public void onClose() {
    // Callbacks that arrive after this are dropped by the null checks in the relays.
    if (audioSender != null) audioSender.clearListeners();
    errorListener = null;
    statusListener = null;
    audioErrorListener = null;
    audioStatusListener = null;
  }

  @Override
  protected void onDetachedFromWindow() {
    onClose();
    super.onDetachedFromWindow();
  }

  /**
   * Callback when an audio error occurs.
   *
   * @param error The error
   */
  @Override
  public void onError(final VideoPlayerInterfaces.AudioErrorCode error) {
    if (audioErrorListener != null) {
      // Audio callbacks are posted to this view's queue. Video callbacks below are delivered on
      // the calling thread.
      post(new Runnable() {
        @Override
        public void run() {
          // onClose may have cleared the listener since the post.
          if (audioErrorListener != null) {
            audioErrorListener.onError(error);
          }
        }
      });
    }
  }

  /**
   * Callback when a video error occurs.
   *
   * @param error The error
   */
  @Override
  public void onError(VideoPlayerInterfaces.ErrorCode error) {
    if (errorListener != null) {
      errorListener.onError(error);
    }
  }

  /**
   * Callback when the audio status changes.
   *
   * @param status The status
   */
  @Override
  public void onStatusChange(final VideoPlayerInterfaces.AudioStatusCode status) {
    if (audioStatusListener != null) {
      post(new Runnable() {
        @Override
        public void run() {
          if (audioStatusListener != null) {
            audioStatusListener.onStatusChange(status);
          }
        }
      });
    }
  }

  /**
   * Callback when the video status changes.
   *
   * @param status The status
   */
  @Override
  public void onStatusChange(VideoPlayerInterfaces.StatusCode status) {
    if (statusListener != null) {
      statusListener.onStatusChange(status);
    }
  }

  /**
   * Picks the player by scheme: rtsp and rtsps get VideoPlayerFragment, and any "http" prefix,
   * https included, gets MJPEG. Anything else gives null. At least five params are required.
   */
  private static class PlayerFactory {
    public static Fragment create(String... params) {
      BaseVideoFragment frag = null;
      if (params[0].startsWith("rtsps://") || params[0].startsWith("rtsp://")) {
        frag = VideoPlayerFragment.newInstance(params[0], params[1], params[2], params[3], params[4]);
      } else if (params[0].startsWith("http")) {
        frag = MjpegPlayerFragment.newInstance(params[0], params[1], params[2], params[3], params[4]);
      }
      return frag;
    }
  }

  /**
   * Fetches single snapshots from a camera.
   */
  public static class Snapshot {
    private Context context;

    /**
     * Creates a new instance, bound to a context.
     * @param context The parent context
     */
    public Snapshot(Context context) {
      // Only the application context is kept, so the caller's activity is not held.
      this.context = context.getApplicationContext();
    }

    /**
     * Synchronous call to a camera.
     *
     * @param address   The RTSP address
     * @param login     The user login
     * @param appId     The application ID
     * @param cameraUser    The camera user used to authenticate
     * @param cameraPass    The camera password used to authenticate
     * @return The byte array for the snapshot
     * @throws Exception If fetching the snapshot fails
     */
    public byte[] getCameraSnapshot(String address, String login, String appId,
                                    String cameraUser, String cameraPass) throws Exception {
      SnapshotFetcher fetch = new SnapshotFetcher(context.getApplicationContext());
      return fetch.getSnapshot(appId, address, login, cameraUser, cameraPass);
    }
  }

  /**
   * Start the player.
   *
   * @param app The application ID
   * @param address The stream address
   * @param login The user login
   * @param cameraUser The camera user used to authenticate
   * @param cameraPass The camera password used to authenticate
   * @param errorListener The listener for errors
   * @param statusListener The listener for status changes
   */
  public void playLiveVideo(String app, String address, String login,
                            String cameraUser, String cameraPass, VideoPlayerInterfaces.ErrorListener errorListener,
                            VideoPlayerInterfaces.StatusListener statusListener) {
    try {
      setErrorListener(errorListener);
      setStatusListener(statusListener);
      String params = buildSignedParams(app, login);
      FragmentManager fm = fragmentManager;
      // Without an explicit manager, the context must be a FragmentActivity. A failed cast is caught below.
      if (fm == null) {
        FragmentActivity activity = (FragmentActivity) getContext();
        fm = activity.getSupportFragmentManager();
      }
      FragmentTransaction ft = fm.beginTransaction();
      // Any player already in this container is removed in the same transaction that adds the new
      // one.
      if (fm.findFragmentById(getId()) != null) {
        ft.remove(fm.findFragmentById(getId()));
      }

      Fragment frag = PlayerFactory.create(address, params, cameraUser, cameraPass,
              app == null || app.isEmpty() ? "Y" : "N");
      if (frag != null) {
        ft.replace(getId(), frag);
      } else {
        // An unknown scheme reports INVALID_URL to the error listener set above. Any old player is
        // still removed.
        onError(VideoPlayerInterfaces.ErrorCode.INVALID_URL);
      }
      ft.commit();
    } catch (Exception e) {
      // can be cast error
      // if the user passed a non-activity-derived object as context
      if (debuggable) Log.w(TAG, "Could not play live video: ", e);
    }
  }

  public void requestSnapshot() {
    FragmentManager fm = fragmentManager;
    if (fm == null) {
      FragmentActivity activity = (FragmentActivity) getContext();
      fm = activity.getSupportFragmentManager();
    }
    // Like the setters below, this acts only on the fragment currently in the container. With none
    // present the call does nothing, so it belongs after playLiveVideo.
    Fragment frag = fm.findFragmentById(getId());
    if (frag != null && (frag instanceof VideoPlayerInterfaces.InjectorInterface)) {
      ((BaseVideoFragment) frag).requestSnapshot();
    }
  }

  /**
   * Set the aspect ratio listener.
   *
   * @param listener The listener
   */
  @Override
  public void setAspectRatioListener(VideoPlayerInterfaces.AspectRatioListener listener) {
    FragmentManager fm = fragmentManager;
    if (fm == null) {
      FragmentActivity activity = (FragmentActivity) getContext();
      fm = activity.getSupportFragmentManager();
    }
    Fragment frag = fm.findFragmentById(getId());
    if (frag != null && (frag instanceof VideoPlayerInterfaces.InjectorInterface)) {
      ((VideoPlayerInterfaces.InjectorInterface) frag).setAspectRatioListener(listener);
    }
  }

  /**
   * Set the audio error listener.
   *
   * @param listener The listener
   */
  public void setAudioErrorListener(VideoPlayerInterfaces.AudioErrorListener listener) {
    audioErrorListener = listener;
  }

  /**
   * Set the audio status change listener.
   *
   * @param listener The listener
   */
  public void setAudioStatusListener(VideoPlayerInterfaces.AudioStatusListener listener) {
    audioStatusListener = listener;
  }

  /**
   * Set the video error listener.
   *
   * @param listener The listener
   */
  public void setErrorListener(VideoPlayerInterfaces.ErrorListener listener) {
    errorListener = listener;
  }

  /**
   * Sets the fragment manager to use instead of the one of the context's activity.
   *
   * @param manager The fragment manager to use
   */
  public void setFragmentManager(FragmentManager manager) {
    fragmentManager = manager;
  }

  /**
   * Set the snapshot consumer.
   *
   * @param scl The snapshot consumer
   */
  @Override
  public void setSnapshotConsumer(SnapshotConsumer scl) {
    FragmentManager fm = fragmentManager;
    if (fm == null) {
      FragmentActivity activity = (FragmentActivity) getContext();
      fm = activity.getSupportFragmentManager();
    }
    Fragment frag = fm.findFragmentById(getId());
    if (frag != null && (frag instanceof VideoPlayerInterfaces.InjectorInterface)) {
      ((VideoPlayerInterfaces.InjectorInterface) frag).setSnapshotConsumer(scl);
    }
  }

  /**
   * Set the video status listener.
   *
   * @param listener The listener
   */
  public void setStatusListener(VideoPlayerInterfaces.StatusListener listener) {
    statusListener = listener;
  }

  /**
   * Set the surface touch event listener.
   *
   * @param listener The listener
   */
  @Override
  public void setSurfaceTouchListener(VideoPlayerInterfaces.SurfaceTouchListener listener) {
    FragmentManager fm = fragmentManager;
    if (fm == null) {
      FragmentActivity activity = (FragmentActivity) getContext();
      fm = activity.getSupportFragmentManager();
    }
    Fragment frag = fm.findFragmentById(getId());
    if (frag != null && (frag instanceof VideoPlayerInterfaces.InjectorInterface)) {
      ((VideoPlayerInterfaces.InjectorInterface) frag).setSurfaceTouchListener(listener);
    }
  }

  /**
   * Set the zoom math.
   *
   * @param math The math parameter
   */
  @Override
  public void setZoomMath(AbstractZoomMath math) {
    FragmentManager fm = fragmentManager;
    if (fm == null) {
      FragmentActivity activity = (FragmentActivity) getContext();
      fm = activity.getSupportFragmentManager();
    }
    Fragment frag = fm.findFragmentById(getId());
    if (frag != null && (frag instanceof VideoPlayerInterfaces.InjectorInterface)) {
      ((VideoPlayerInterfaces.InjectorInterface) frag).setZoomMath(math);
    }
  }

  public void startSendingAudio(String app, String address, String login,
                                String cameraUser, String cameraPass, VideoPlayerInterfaces.AudioErrorListener errorListener,
                                VideoPlayerInterfaces.AudioStatusListener statusListener) {
    // The sender is fetched and given a context only once. Later calls reuse it.
    if (audioSender == null) {
      audioSender = AudioUploadThread.getInstance();
      audioSender.setContext(getContext());
    }
    // Null listeners keep the previous ones, unlike playLiveVideo, which overwrites them.
    if (errorListener != null) audioErrorListener = errorListener;
    if (statusListener != null) audioStatusListener = statusListener;
    String params = buildSignedParams(app, login);
    // This module is passed as the listener, so audio callbacks go through the posting relays
    // above.
    audioSender.startSpeaking(address, cameraUser, cameraPass, params, this, this);
  }

  /**
   * Stop the player.
   */
  public void stopLiveVideo() {
    try {
      // Listeners are cleared first, so callbacks raised while the player is removed are dropped.
      errorListener = null;
      statusListener = null;
      FragmentManager fm = fragmentManager;
      if (fm == null) {
        FragmentActivity activity = (FragmentActivity) getContext();
        fm = activity.getSupportFragmentManager();
      }
      FragmentTransaction ft = fm.beginTransaction();
      if (fm.findFragmentById(getId()) != null) {
        ft.remove(fm.findFragmentById(getId()));
      }
      ft.commit();
      fm.executePendingTransactions();
    } catch (Exception e) {
      // can be cast error
      // if the user passed a non-activity-derived object as context
      if (debuggable) Log.w(TAG, "Could not stop live video: ", e);
    }
  }

  public void stopSendingAudio() {
    // The sender is fetched even if sending never started, so stopSpeaking is always reached.
    if (audioSender == null) {
      audioSender = AudioUploadThread.getInstance();
    }
    audioSender.stopSpeaking();
  }
}

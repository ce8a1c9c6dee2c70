/*
 * Base fragment for a video player that must sit inside a VideoPlayerModule container. It loads
 * the camera URL, credentials, token and direct-play flag from saved state or fragment arguments,
 * parses host and port, and checks them in onCreateView. It then passes errors and status changes
 * up to the container through its view's parent. The volatile flags and timestamps are shared by
 * the surface callback, the timeout runnable and the lifecycle methods. onCreate must load state
 * before onCreateView validates it, and onStart and onStop reset the error latch that reportError
 * sets.
 */
package com.elnotra.module.vpm.player;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.elnotra.module.vpm.VideoPlayerModule;
import com.elnotra.module.vpm.token.TokenConfig;
import com.elnotra.module.vpm.utils.AbstractZoomMath;
import com.elnotra.module.vpm.utils.SnapshotConsumer;
import com.elnotra.module.vpm.utils.VideoPlayerInterfaces;

import java.util.regex.Matcher;

public abstract class BaseVideoFragment extends Fragment
		implements VideoPlayerInterfaces.InjectorInterface {

	protected static final long connectionTimeout = 30000;
	protected static final int maxRetryCount = 3;
	/**
	 * Bundle keys shared by loadCameraState and saveCameraState, so fragment arguments and saved
	 * instance state must use the same names.
	 */
	protected static final String cameraUrlKey = "camera_url";
	protected static final String videoTokenKey = "video_token";
	protected static final String cameraUserKey = "camera_user";
	protected static final String cameraPwdKey = "camera_pwd";
	protected static final String directPlayKey = "direct_play";
	/**
	 * The tag comes from VideoPlayerFragment's class name rather than this class, so every
	 * subclass logs under that one tag.
	 */
	private static final String logTag = VideoPlayerFragment.class.getName();
	/** Delay added to the current time to compute the start deadline */
	public static final long initialDelay = TokenConfig.TOKEN_LIFETIME_MS;
	/** Maximum time since the last pause before the session is considered timed out */
	protected static final long maxPauseDuration = TokenConfig.TOKEN_LIFETIME_MS;

    /** The url pointing to the resource being played */
    protected String cameraUrl;

    /** The token used to access the video */
    protected String videoToken;

    /** The url resolved host */
    protected String host;

    /** The url resolved port */
    protected String port;

	/**
	 * Credentials are only read from and written back to the bundle here, never used in this
	 * class.
	 */
	protected String cameraUser;
	protected String cameraPassword;

    /**
     * Interface to listen for Media Player Interactions
     */
    public interface MediaPlayerListener extends
        MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnVideoSizeChangedListener {
    }

    /** Callbacks for the lifecycle of the video surface */
    public interface SurfaceCallback {
        void onSurfaceCreated();

        void onSurfaceChanged(int width, int height);

        void onSurfaceDestroyed();
    }

    /** Define registered callbacks for aspect ratio change.*/
    protected VideoPlayerInterfaces.AspectRatioListener aspectRatioListener;

    /** Define registered callbacks for receiving snapshots */
    protected SnapshotConsumer snapshotConsumer;

    /** Define registered callbacks for handling surface tap interactions */
    protected VideoPlayerInterfaces.SurfaceTouchListener surfaceTouchListener;

	/**
	 * Set in onCreateView to the creation time plus initialDelay; nothing in this class reads it.
	 */
	protected long startDeadline;

	/**
     * Define callbacks to achieve pan/zoom  interactions.
     */
    protected AbstractZoomMath zoomMath;

    /**
     * The raw string is kept so that saveCameraState writes back exactly what was loaded, while
     * directPlay holds its parsed meaning.
     */
    protected String directPlayFlag;

	protected boolean debuggable = false;
	/**
	 * These flags are volatile because surface callbacks and posted runnables read and write them,
	 * so updates must be visible across threads.
	 */
	protected volatile boolean surfaceReady = false;
	protected volatile boolean paused = false;
	protected volatile boolean errorReported = false;
	/**
	 * All timestamps start at construction, so on the first onStart the time since lastPausedTime
	 * is close to zero and the session timeout cannot fire.
	 */
	protected long creationTime = System.currentTimeMillis();
	protected long startTime = System.currentTimeMillis();
	protected long lastPausedTime = System.currentTimeMillis();
	protected int attemptCount = 0;
	/**
	 * Becomes true only through reportStatus(PLAYING); it decides whether a connection or playback
	 * failure is reported or only triggers a connectivity re-check.
	 */
	protected boolean playing = false;
	protected boolean directPlay = false;

    protected BaseVideoFragment.SurfaceCallback surfaceCallback
            = new BaseVideoFragment.SurfaceCallback() {
        @Override
        public void onSurfaceCreated() {
            surfaceReady = true;
            if (debuggable) {
                Log.d(logTag, "Surface created");
            }
            // Check the network status before proceeding
            Activity activity = getActivity();
            if (activity != null) {
                // The connectivity check is posted to the UI thread; if there is no network it
                // reports NO_INTERNET to the container.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            checkInternet();
                        } catch (Exception ex) {
                            if (debuggable) {
                                Log.w(logTag, "Error sending status to parent fragment", ex);
                            }
                        }
                    }
                });
            }
        }

        @Override
        public void onSurfaceChanged(int width, int height) {

            // Notify parent of the surface resize
            onSurfaceSizeChanged(width, height);
            if (debuggable) {
                Log.d(logTag, "Surface surfaceChanged " + width + " " + height);
            }

            // Refresh matrix if needed
            if (zoomMath != null) {
                // Re-applies the current scale unchanged, so the zoom state is pushed again after
                // the surface size changes.
                zoomMath.setScale(zoomMath.getScale());
            }
        }

        @Override
        public void onSurfaceDestroyed() {
            surfaceReady = false;
            if (debuggable) {
                Log.d(logTag, "Surface destroyed");
            }
        }
    };

    protected void onSurfaceSizeChanged(int width, int height) {
        // Notify specialized surface to resize
        // Override if needed
    }

	protected Handler handler = new Handler();
	/**
	 * When the handler runs this, it counts as a connection failure; reportError cancels further
	 * pending runs, and during playback the failure becomes a connectivity re-check instead.
	 */
	protected Runnable connectionTimeoutRunnable = new Runnable() {
		@Override
		public void run() {
			if (debuggable) {
				Log.v(logTag, "mConnectionErrorRunnable Time expired. Considering it a connection error !!!");
			}
			reportError(VideoPlayerInterfaces.ErrorCode.CONNECTION_FAIL);
		}
	};

	protected void checkInternet() {
		if (!isNetworkConnected()) {
			this.reportError(VideoPlayerInterfaces.ErrorCode.NO_INTERNET);
		}
	}

	/**
	 * Returns false when the fragment is detached or there is no active network, so a detached
	 * fragment reads as offline.
	 */
	protected boolean isNetworkConnected() {
		boolean returnVal = false;

		if (getActivity() != null) {
			ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = cm.getActiveNetworkInfo();
			if (networkInfo != null) {
				returnVal = networkInfo.isConnected();
			}
		}

		return returnVal;
	}

	protected void cancelConnectionTimeout() {
		// Removes only pending posts of connectionTimeoutRunnable; a run already in progress is
		// not stopped.
		handler.removeCallbacks(connectionTimeoutRunnable);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Until this runs, debuggable stays false, so logging from onCreate and earlier callbacks
		// is silent even in debug builds.
		this.debuggable = (0 != (getActivity().getApplicationInfo().flags &
				ApplicationInfo.FLAG_DEBUGGABLE));
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state wins over arguments, so after recreation the values stored by
        // onSaveInstanceState replace the original arguments.
        if (savedInstanceState != null) {
            loadCameraState(savedInstanceState);
        } else if (getArguments() != null) {
            restoreFromArguments(getArguments());
        }
    }

    /**
     * Hook for subclasses that read extra arguments; by default arguments are read exactly like
     * saved state.
     */
    protected void restoreFromArguments(Bundle arguments) {
        loadCameraState(arguments);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Validate Resource Url
		Matcher matcher = null;
		// No matcher is built for an empty URL, and a null matcher leads to INVALID_URL. find()
		// accepts the URL if any part of it matches a web URL pattern.
		if (!TextUtils.isEmpty(this.cameraUrl)) {
			matcher = Patterns.WEB_URL.matcher(this.cameraUrl);
		}
		if (TextUtils.isEmpty(this.cameraUrl) || TextUtils.isEmpty(this.host) || matcher == null || !matcher.find()) {
			reportError(VideoPlayerInterfaces.ErrorCode.INVALID_URL);
		}
		// Validate Token
		if ((this.videoToken == null || TextUtils.isEmpty(this.videoToken)) && !directPlay) {
			reportError(VideoPlayerInterfaces.ErrorCode.INVALID_TOKEN);
		}

		// Thrown rather than reported, because reportError and reportStatus cast the view's parent
		// to VideoPlayerModule. Validation errors above do not stop the view from being created.
		if (!(container instanceof VideoPlayerModule)) {
			throw new IllegalStateException("Video fragment must be hosted by VideoPlayerContainer");
		}

		// For example, at a current time of 1,000,000 ms the deadline is 1,000,000 plus
		// TOKEN_LIFETIME_MS.
		this.startDeadline = System.currentTimeMillis() + initialDelay;
		return new RelativeLayout(getActivity());
	}


	@Override
	public void onLowMemory() {
		this.reportError(VideoPlayerInterfaces.ErrorCode.UNKNOWN);
		super.onLowMemory();
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveCameraState(outState);
    }

	@Override
	public void onStart() {
		super.onStart();
		// Clearing errorReported here lets a restarted fragment report new errors, including the
		// session timeout below.
		this.playing = false;
		this.errorReported = false;
		this.paused = false;
		this.surfaceReady = false;

        // If the fragment was stopped at time T and restarts later than T plus TOKEN_LIFETIME_MS,
        // USER_SESSION_TIMEOUT is reported.
        long timeSincePaused = System.currentTimeMillis() - this.lastPausedTime;
		if (timeSincePaused > maxPauseDuration) {
			if (debuggable) {
				Log.d(logTag, "Finish View due to time since last paused exceed max. timeSince=" + timeSincePaused);
			}
			this.reportError(VideoPlayerInterfaces.ErrorCode.USER_SESSION_TIMEOUT);
        }
	}

	@Override
	public void onStop() {
		super.onStop();
		try {
			if (debuggable) {
				Log.v(logTag, "onPause()");
			}
			// Stamps lastPausedTime for the next onStart comparison and clears the error latch so
			// the fragment can report errors again.
			paused = true;
			surfaceReady = false;
			errorReported = false;
			this.lastPausedTime = System.currentTimeMillis();
			this.cancelConnectionTimeout();
		} catch (Exception ex) {
			if (debuggable) {
				Log.w(logTag, "Error pausing fragment", ex);
			}
		}
	}

    protected void loadCameraState(Bundle state) {
        if (state != null) {
            try {
                this.cameraUrl = state.getString(cameraUrlKey);
                this.cameraUser = state.getString(cameraUserKey);
                this.cameraPassword = state.getString(cameraPwdKey);
                this.videoToken = state.getString(videoTokenKey);
                this.directPlayFlag = state.getString(directPlayKey);
                // Only the exact string "Y" enables direct play; null, "y" or any other value
                // leaves it off.
                this.directPlay = "Y".equals(this.directPlayFlag);
                // Runs after the fields are set. If anything throws, the URL and token are
                // cleared, so onCreateView then reports INVALID_URL.
                parseCameraUrl();
            } catch (Exception ex) {
                this.cameraUrl = null;
                this.videoToken = null;
                if (debuggable) {
                    Log.w(logTag, "Error parsing resource url", ex);
                }
            }
        }
    }

    protected void saveCameraState(Bundle outState) {
        // Save state in the fragment's state
        outState.putString(cameraUrlKey, this.cameraUrl);
        outState.putString(cameraUserKey, this.cameraUser);
        outState.putString(cameraPwdKey, this.cameraPassword);
        outState.putString(videoTokenKey, this.videoToken);
        outState.putString(directPlayKey, this.directPlayFlag);
    }

    private void parseCameraUrl() {
        Uri resourceUri = Uri.parse(this.cameraUrl);
        this.host = resourceUri.getHost();
		this.port = resourceUri.getPort() != -1 ? String.valueOf(resourceUri.getPort()) : "";
    }
    protected void reportError(final VideoPlayerInterfaces.ErrorCode errorCode) {
		// The first error wins: later errors are dropped until onStart, onStop or the playback
		// re-check path below clears the latch.
		if (!errorReported) {
			errorReported = true;
			cancelConnectionTimeout();

			try {
				// Report event to container
                if (this.playing && (errorCode == VideoPlayerInterfaces.ErrorCode.CONNECTION_FAIL ||
                        errorCode == VideoPlayerInterfaces.ErrorCode.ERROR_PLAYING)) {

					// Playback was running: only re-check connectivity instead of reporting the error
					this.errorReported = false;
					// Resetting both flags means a second failure after this re-check goes
					// straight to the container as a normal error.
					this.playing = false;
					Activity activity = getActivity();
					if (activity != null) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									checkInternet();
								} catch (Exception ex) {
									if (debuggable) {
										Log.w(logTag, "Error sending status to parent fragment", ex);
									}
								}
							}
						});
					}
                } else {
					// Every other error is posted to the hosting VideoPlayerModule on the UI thread,
					// so one from onCreateView arrives once the view is in its container.
					// The cast relies on onCreateView rejecting any other container.
					this.playing = false;
                    Activity activity = getActivity();
                    if (activity != null) {
                        // If the view is gone or detached when this runs, getView or the cast
                        // throws, and the exception is caught and only logged.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (debuggable) {
                                        Log.d(logTag, errorCode.toString());
                                    }

                                    ((VideoPlayerModule)getView().getParent()).onError(errorCode);
                                } catch (Exception ex) {
                                    if (debuggable) {
                                        Log.w(logTag, "Error sending status to parent fragment", ex);
                                    }
                                }

                            }
                        });
                    }
                }

			} catch (Exception ex) {
				if (debuggable) {
					Log.w(logTag, "Error sending error to parent fragment", ex);
				}
			}
		}
	}

	protected void reportStatus(final VideoPlayerInterfaces.StatusCode statusCode) {
		if (!errorReported) {
			// Only PLAYING changes the flag; other statuses keep its current value. Statuses are
			// dropped while an error is latched.
			this.playing = (statusCode == VideoPlayerInterfaces.StatusCode.PLAYING) ? true : this.playing;
			try {
				if (this.getActivity() != null) {
					this.getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								if (debuggable) {
									Log.d(logTag, statusCode.toString());
								}
								// Unlike the error path, this checks the view and its parent
								// first, so a status sent before attachment is silently skipped.
								if ((getView() != null) && (getView().getParent() != null)) {
									((VideoPlayerModule)getView().getParent()).onStatusChange(statusCode);
								}
							} catch (Exception ex) {
								if (debuggable) Log.w(logTag, "Error sending status to parent fragment", ex);
							}
						}
					});
				}
			} catch (Exception ex) {
				if (debuggable) Log.w(logTag, "Error sending status to parent fragment", ex);
			}
		}
	}

	/**
	 * These setters only store the listeners; subclasses read the fields when they need them.
	 */
	@Override
	public void setAspectRatioListener(VideoPlayerInterfaces.AspectRatioListener listener) {
		this.aspectRatioListener = listener;
	}

	@Override
	public void setSnapshotConsumer(SnapshotConsumer consumer) {
		this.snapshotConsumer = consumer;
	}

	@Override
	public void setSurfaceTouchListener(VideoPlayerInterfaces.SurfaceTouchListener listener) {
		this.surfaceTouchListener = listener;
	}

    @Override
    public void setZoomMath(AbstractZoomMath math) {
        this.zoomMath = math;
    }

    /**
     * Subclasses implement snapshot capture; snapshotConsumer, set through setSnapshotConsumer,
     * holds the registered receiver.
     */
    public abstract void requestSnapshot();
}

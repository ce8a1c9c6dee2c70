package com.elnotra.module.vpm.utils;

import android.view.MotionEvent;

/**
 * Groups the callback contracts and codes shared between the video player and its host.
 */
public class VideoPlayerInterfaces {
	public interface SurfaceTouchListener {

		/**
		 * Notifies about the touch event at the surface
		 *
		 * @param event the motion event that happened at the surface
		 * @return true if a scale, translate or a rotate operation is applied; false otherwise
		 */
		public boolean onSurfaceTouchEvent(MotionEvent event);
	}

	/**
	 * Implemented by the host. The video player calls each setter to hand over its collaborators.
	 */
	public interface InjectorInterface {

		/**
		 * Call from the video player.
		 *
		 * @param surfaceTouchListener the listener which typically supports translating,
		 *                             scaling and rotating the surface
		 */
		public void setSurfaceTouchListener(SurfaceTouchListener surfaceTouchListener);

        /**
         * Call from the video player.
         * @param aspectRatioListener implement to listen
		 */
        public void setAspectRatioListener(AspectRatioListener aspectRatioListener);

		/**
		 * Call from the video player.
		 * @param zoomMath the instance of ZoomMath containing actual translation, scale and ratio
		 * */
		public void setZoomMath(AbstractZoomMath zoomMath);

        /***
         * Call from the video player.
         * @param snapshotConsumer  consumes snapshot requested for the current video frame
         */
        public void setSnapshotConsumer(SnapshotConsumer snapshotConsumer);
	}

    /**
     * Notified on aspect ratio changes, with one factor per axis.
     */
    public interface AspectRatioListener{
        public void onAspectRatioChange(float xRatio, float yRatio);
    }

	/**
	 * Playback states reported through StatusListener.
	 */
	public enum StatusCode {
		PREPARED,
		CONNECTING,
		CONNECTED,
		BUFFERING,
		RECONNECTING,
		PLAYING
	}

	/**
	 * Playback failure reasons reported through ErrorListener.
	 */
	public enum ErrorCode {
		UNAUTHORIZED,
		NO_INTERNET,
		INVALID_URL,
		UNSUPPORTED_FORMAT,
		CONNECTION_FAIL,
		USER_SESSION_TIMEOUT,
		INVALID_TOKEN,
		ERROR_PLAYING,
		UNKNOWN,
	}

	/**
	 * Audio failure reasons reported through AudioErrorListener, separate from ErrorCode.
	 */
	public enum AudioErrorCode{
		MIC_INIT_ERROR,
		CONNECTION_FAIL,
		UPLOAD_ERROR,
		UNKNOWN,
	}

	/**
	 * Audio progress states reported through AudioStatusListener.
	 */
	public enum AudioStatusCode {
		MIC_INITIALIZED,
		CONNECTED,
		UPLOADED
	}

	public interface AudioErrorListener{
		public void onError(AudioErrorCode errorCode);
	}

	public interface AudioStatusListener{
		public void onStatusChange(AudioStatusCode statusCode);
	}

	public interface ErrorListener{
		public void onError(ErrorCode code);
	}

	public interface StatusListener{
		public void onStatusChange(StatusCode statusCode);
	}

}

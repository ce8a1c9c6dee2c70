/*
 * Plays video from a MediaPlayer or decoder through an external OES texture on the GL thread.
 * onSurfaceCreated links the program, makes the texture and wraps it in a SurfaceTexture, then
 * hands it to any player bound earlier. onSurfaceChanged fixes the projection and gives zoomMath
 * the view size. Each onDrawFrame takes the newest decoded frame, builds the model from zoomMath's
 * scale and translation, draws the quad, and grabs a snapshot if one was asked for. The renderer
 * object is the lock that player and surfaceTexture share between the UI and GL threads.
 */
package com.elnotra.module.vpm.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.elnotra.module.vpm.player.BaseVideoFragment;
import com.elnotra.module.vpm.utils.AbstractZoomMath;
import com.elnotra.module.vpm.utils.SnapshotConsumer;
import com.elnotra.module.vpm.utils.VideoPlayerInterfaces;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Arrays;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Shows the frames a decoder (MediaCodec) or a MediaPlayer renders into this view's
 * SurfaceTexture: an external OES texture drawn on one quad, with scale and translation taken
 * from zoomMath on every frame, as ShaderVideoView does for bitmaps.
 */
public class VideoSurfaceView extends GLSurfaceView {

    // Key segments read by VideoToken.computeSignature. Placeholders, like VideoToken.KEY_BYTES:
    // each is only a run of one base-64 letter, long enough for the secret computeSignature cuts
    // up; supply the real segment bytes.
    public static byte[] encodedBytes1 = placeholderSegment();
    public static byte[] encodedBytes2 = placeholderSegment();
    public static byte[] encodedBytes3 = placeholderSegment();
    public static byte[] encodedBytes4 = placeholderSegment();
    public static byte[] encodedBytes5 = placeholderSegment();
    public static byte[] encodedBytes6 = placeholderSegment();
    public static byte[] encodedBytes7 = placeholderSegment();
    public static byte[] encodedBytes8 = placeholderSegment();
    public static byte[] encodedBytes9 = placeholderSegment();

    /**
     * Each call allocates its own 16-byte array, so the nine segments never share storage and
     * writing one leaves the others as they are.
     */
    private static byte[] placeholderSegment() {
        byte[] segment = new byte[16];
        Arrays.fill(segment, (byte) 'A');
        return segment;
    }

    /**
     * Besides drawing, this object is the monitor used by bindPlayerSurface and by the
     * synchronized (this) block in onSurfaceCreated.
     */
    private final VideoRender renderer;
    private final AbstractZoomMath zoomMath;
    private final SnapshotConsumer snapshotConsumer;
    private VideoPlayerInterfaces.AspectRatioListener aspectRatioListener;
    private BaseVideoFragment.SurfaceCallback surfaceListener;

    /**
     * snapshotConsumer may be null; takeSnapshot checks it before handing over a bitmap.
     */
    public VideoSurfaceView(Context context, AbstractZoomMath zoomMath, SnapshotConsumer snapshotConsumer) {
        super(context);
        this.zoomMath = zoomMath;
        this.snapshotConsumer = snapshotConsumer;
        setEGLContextClientVersion(2);
        renderer = new VideoRender();
        setRenderer(renderer);
        // Continuous rendering picks up each new decoder frame and each zoom change without
        // requestRender().
        setRenderMode(RENDERMODE_CONTINUOUSLY);
    }

    public void setAspectRatioListener(VideoPlayerInterfaces.AspectRatioListener l) {
        this.aspectRatioListener = l;
    }

    public void setSurfaceEventsListener(BaseVideoFragment.SurfaceCallback sc) {
        this.surfaceListener = sc;
    }

    /**
     * Points the player's output at this view. A player bound before the GL surface exists is
     * kept and bound once the texture is made.
     */
    public void bindPlayerSurface(MediaPlayer player) {
        // Holding the same lock as onSurfaceCreated means exactly one side binds the player: this
        // call if the texture already exists, otherwise the GL thread once it makes the texture.
        synchronized (renderer) {
            renderer.player = player;
            if (renderer.surfaceTexture != null) {
                player.setSurface(new Surface(renderer.surfaceTexture));
            }
        }
    }

    public VideoRender getVideoRender() {
        return renderer;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        super.surfaceDestroyed(holder);
        if (surfaceListener != null) surfaceListener.onSurfaceDestroyed();
    }

    public class VideoRender implements Renderer {
        /**
         * a_texCoord is fed only two components per vertex, so GL fills z with 0 and w with 1,
         * which lets uSTMatrix apply its translation as well as its scale.
         */
        private static final String VERTEX_SHADER_SOURCE =
                "uniform mat4 uMVPMatrix;" +
                "uniform mat4 uSTMatrix;" +
                "attribute vec4 vPosition;" +
                "attribute vec4 a_texCoord;" +
                "varying vec2 v_texCoord;" +
                "void main() {" +
                "  gl_Position = uMVPMatrix * vPosition;" +
                "  v_texCoord = (uSTMatrix * a_texCoord).xy;" +
                "}";

        /**
         * The extension directive needs its own line, hence the newline; the other pieces join
         * with no line breaks.
         */
        private static final String FRAGMENT_SHADER_SOURCE =
                "#extension GL_OES_EGL_image_external : require\n" +
                "precision mediump float;" +
                "varying vec2 v_texCoord;" +
                "uniform samplerExternalOES s_texture;" +
                "void main() {" +
                "  gl_FragColor = texture2D( s_texture, v_texCoord );" +
                "}";

        /**
         * The camera mirrors x (see ShaderVideoView), so vertex 0 shows at the screen's top left;
         * SurfaceTexture's coordinates start at the bottom left.
         */
        private final float[] texCoords = {0f, 1f, 0f, 0f, 1f, 0f, 1f, 1f};

        private SurfaceTexture surfaceTexture;
        private MediaPlayer player;
        private final int[] textureIds = new int[1];
        private int programId;
        /**
         * Replaced whole by setQuad, possibly from a non-GL thread, and never edited in place, so
         * a draw in progress keeps a complete buffer.
         */
        private volatile FloatBuffer vertexBuffer;
        private final FloatBuffer texCoordBuffer = floatBuffer(texCoords);
        private final float[] stMatrix = new float[16];
        private final float[] modelMatrix = new float[16];
        private final float[] viewMatrix = new float[16];
        private final float[] projectionMatrix = new float[16];
        private final float[] mvpMatrix = new float[16];
        /**
         * Both stay 0 until onSurfaceChanged runs, and a snapshot waits until they are positive.
         */
        private int width, height;
        /**
         * Can be set from any thread; only the GL thread clears it, inside onDrawFrame.
         */
        private volatile boolean snapshotRequested = false;

        VideoRender() {
            Matrix.setIdentityM(stMatrix, 0);
            setQuad(1f, 1f);
        }

        /**
         * Direct, native-order storage as GL requires, 4 bytes per float; the position is reset to
         * 0 so GL reads from the first value.
         */
        private FloatBuffer floatBuffer(float[] values) {
            FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            buffer.put(values);
            buffer.position(0);
            return buffer;
        }

        /**
         * Half-extents in projection units: setQuad(1f, 0.5625f) gives a quad 2 wide and 1.125
         * tall, centred on the origin.
         */
        private void setQuad(float ratioX, float ratioY) {
            // Corners in the order top right, bottom right, bottom left, top left.
            vertexBuffer = floatBuffer(new float[]{ratioX, ratioY, 0f, ratioX, -ratioY, 0f,
                    -ratioX, -ratioY, 0f, -ratioX, ratioY, 0f});
        }

        /**
         * The picture's half-extents in view units (as ShaderVideoView computes them from a
         * bitmap): they size the quad and the zoom limits, and go to the aspect ratio listener.
         */
        public void setAspectRatio(float ratio, float ratioControl) {
            // The quad is rebuilt before zoomMath and the listener hear of it, so the next drawn
            // frame already matches the new ratio.
            setQuad(ratio, ratioControl);
            zoomMath.setImageWRatio(ratio);
            zoomMath.setImageHRatio(ratioControl);
            if (aspectRatioListener != null) {
                aspectRatioListener.onAspectRatioChange(ratio, ratioControl);
            }
        }

        /** The next frame drawn goes to the snapshot consumer. */
        public void requestSnapshot() {
            snapshotRequested = true;
        }

        /** The texture the decoder draws into; null until the GL surface exists. */
        public SurfaceTexture getSurfaceTexture() {
            return surfaceTexture;
        }

        private int compileShader(int shaderType, String source) {
            int shader = GLES20.glCreateShader(shaderType);
            GLES20.glShaderSource(shader, source);
            GLES20.glCompileShader(shader);
            return shader;
        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
            programId = GLES20.glCreateProgram();
            GLES20.glAttachShader(programId, compileShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER_SOURCE));
            GLES20.glAttachShader(programId, compileShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER_SOURCE));
            GLES20.glLinkProgram(programId);

            // External textures take no mipmaps, so both filters are linear and the edges are
            // clamped.
            GLES20.glGenTextures(1, textureIds, 0);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureIds[0]);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            // The texture must exist before the listener starts the connection: the decoder asks
            // for it as soon as the stream's parameters arrive.
            synchronized (this) {
                // A new SurfaceTexture is made each time the GL surface is created, as it is tied
                // to this context's texture name.
                surfaceTexture = new SurfaceTexture(textureIds[0]);
                if (player != null) {
                    player.setSurface(new Surface(surfaceTexture));
                }
            }
            // Called outside the lock, after the texture and any player binding exist.
            if (surfaceListener != null) surfaceListener.onSurfaceCreated();
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            this.width = width;
            this.height = height;
            zoomMath.setViewSizes(width, height);
            GLES20.glViewport(0, 0, width, height);
            // x spans ±width/height and y spans ±1: a 1080×1920 view gives x from -0.5625 to
            // 0.5625, so a half-extent of 1 fills the height.
            Matrix.orthoM(projectionMatrix, 0, -(float) width / height, (float) width / height, -1, 1, 1, 50);
            // Camera at z = -1 looking toward the origin with +y up, the same view ShaderVideoView
            // uses.
            Matrix.setLookAtM(viewMatrix, 0, 0, 0, -1f, 0f, 0f, 0f, 0f, 1.0f, 0.0f);
            if (surfaceListener != null) surfaceListener.onSurfaceChanged(width, height);
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
            // Until the texture exists the frame is only cleared to the clear colour set in
            // onSurfaceCreated.
            if (surfaceTexture == null) {
                return;
            }
            // Takes the newest frame the producer queued, which must happen on the GL thread; the
            // matrix read next belongs to that frame and maps texCoords into it.
            surfaceTexture.updateTexImage();
            surfaceTexture.getTransformMatrix(stMatrix);
            GLES20.glUseProgram(programId);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureIds[0]);

            int positionHandle = GLES20.glGetAttribLocation(programId, "vPosition");
            GLES20.glEnableVertexAttribArray(positionHandle);
            GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 0, vertexBuffer);
            int texCoordHandle = GLES20.glGetAttribLocation(programId, "a_texCoord");
            GLES20.glEnableVertexAttribArray(texCoordHandle);
            GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer);

            // Same model as ShaderVideoView: scale × translate from the zoom math.
            Matrix.setIdentityM(modelMatrix, 0);
            Matrix.scaleM(modelMatrix, 0, zoomMath.getScale(), zoomMath.getScale(), 0);
            Matrix.translateM(modelMatrix, 0, zoomMath.getTranslateX(), zoomMath.getTranslateY(), 0);
            Matrix.multiplyMM(mvpMatrix, 0, viewMatrix, 0, modelMatrix, 0);
            Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, mvpMatrix, 0);
            GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(programId, "uMVPMatrix"), 1, false, mvpMatrix, 0);
            GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(programId, "uSTMatrix"), 1, false, stMatrix, 0);
            GLES20.glUniform1i(GLES20.glGetUniformLocation(programId, "s_texture"), 0);

            // A fan over vertices in the order top right, bottom right, bottom left, top left
            // makes the triangles 0-1-2 and 0-2-3, so no index buffer is needed.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 4);
            GLES20.glDisableVertexAttribArray(positionHandle);
            GLES20.glDisableVertexAttribArray(texCoordHandle);

            // Before onSurfaceChanged has set a size the request stays pending instead of being
            // dropped.
            if (snapshotRequested && width > 0 && height > 0) {
                snapshotRequested = false;
                takeSnapshot();
            }
        }

        /** Reads the frame just drawn; GL rows run bottom up, so they are flipped. */
        private void takeSnapshot() {
            // Runs before the buffer swap, so it reads the frame just drawn: 4 bytes per pixel,
            // e.g. 1080×1920 needs 8,294,400 bytes, enough for an ARGB_8888 bitmap of the same
            // size.
            ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
            GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
            Bitmap upsideDown = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            upsideDown.copyPixelsFromBuffer(pixels);
            android.graphics.Matrix flip = new android.graphics.Matrix();
            // A y scale of -1 mirrors the rows, and createBitmap returns a new bitmap in top-down
            // order.
            flip.preScale(1f, -1f);
            Bitmap bmp = Bitmap.createBitmap(upsideDown, 0, 0, width, height, flip, false);
            // With no consumer the snapshot is built and then dropped.
            if (snapshotConsumer != null) {
                snapshotConsumer.updateSnapshot(bmp);
            }
        }
    }
}

/*
 * Draws the latest Bitmap handed in as a texture on a single quad with OpenGL ES 2.0, redrawing
 * continuously. Callers pass frames through setBmp() or setBmpRecalculate(); the bitmap is stored
 * under a lock, and the GL thread uploads it on its next onDrawFrame() and then recycles it.
 * setBmpRecalculate() first fits the quad to the bitmap's aspect ratio, once per resume or surface
 * change, and informs the aspect-ratio listener. Every frame applies the scale and translation
 * held by zoomMath, which the view shares with its renderer. Touch events are only watched for
 * two-finger moves, reported through isMultiTouch().
 */
package com.elnotra.module.vpm.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.elnotra.module.vpm.player.BaseVideoFragment;
import com.elnotra.module.vpm.utils.AbstractZoomMath;
import com.elnotra.module.vpm.utils.VideoPlayerInterfaces;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class ShaderVideoView extends GLSurfaceView implements VideoSurface {
    private static final String TAG = ShaderVideoView.class.getName();

    private VideoRenderer renderer;
    private AbstractZoomMath zoomMath;
    /**
     * True while the last touch event was a two-finger move.
     */
    private boolean pinching=false;
    /**
     * Cleared on resume and on every surface change, so the next setBmpRecalculate() call refits
     * the quad.
     */
    private volatile Boolean ratioCalculated=false;
    private VideoPlayerInterfaces.AspectRatioListener aspectRatioListener;
    private BaseVideoFragment.SurfaceCallback surfaceListener;
    /**
     * Set together with pendingBitmap by setBmp(), and cleared by the GL thread once that bitmap
     * is uploaded.
     */
    private volatile Boolean bitmapDirty=true;
    /**
     * Handed to the GL thread, which recycles it after upload, so a caller must not use a bitmap
     * after passing it in.
     */
    private Bitmap pendingBitmap;

    public ShaderVideoView(Context context, AbstractZoomMath zoomMath) {
        super(context);
        // Set before configure(), because building the renderer calls setImageRatio(), which
        // writes into zoomMath.
        this.zoomMath=zoomMath;
        configure(context);
    }

    private void configure(Context context) {
        // GLSurfaceView requires the client version before setRenderer(); version 2 matches the
        // GLES20 calls and shaders.
        setEGLContextClientVersion(2);
        renderer=new VideoRenderer(context);
        setRenderer(renderer);
        setRenderMode(RENDERMODE_CONTINUOUSLY);
        // Requests a surface format with alpha.
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
    }

    @Override
    public boolean isMultiTouch() {
        return pinching;
    }

    @Override
    public void onResume() {
        super.onResume();
        ratioCalculated=false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a move with exactly two pointers counts as a pinch; any other event, including a
        // finger lifting, clears the flag.
        if (event.getPointerCount() == 2 && event.getAction() == MotionEvent.ACTION_MOVE) {
            pinching=true;
        } else {
            pinching=false;
        }
        // Returns false so the event is not consumed here.
        return false;

    }

    @Override
    public void setAspectRatioListener(VideoPlayerInterfaces.AspectRatioListener aspectRatioListener) {
        this.aspectRatioListener=aspectRatioListener;
    }

    public void setBmp(Bitmap bmp) {
        synchronized (bitmapDirty) {
            pendingBitmap = bmp;
            bitmapDirty = true;
        }
    }

    @Override
    public void setBmpRecalculate(Bitmap bmp) {
        synchronized (ratioCalculated) {
            if (!ratioCalculated) {
                // Half-extents of the quad: when the bitmap is wider than zoomMath.getRatio(), the
                // width is capped at that ratio and the height shrinks to keep the aspect;
                // otherwise the height is 1 and the width is the aspect. Example against a ratio
                // of 1.5: 1920x1080 (1.778) gives 1.5 by about 0.844, and 640x480 (1.333) gives
                // 1.333 by 1.
                float maxR = bmp.getWidth() / (float) bmp.getHeight();
                float maxW = 1f, maxH = 1f;
                if (maxR > zoomMath.getRatio()) {
                    maxW = zoomMath.getRatio();
                    maxH = maxW / maxR;
                } else {
                    maxW = maxR;
                }
                renderer.setImageRatio(maxW, maxH);
                // setImageRatio() only replaces the coordinate array; initBuffers() rebuilds the
                // buffer that the draw call reads.
                renderer.initBuffers();

                // Marks the video as HD when the bitmap is at least AbstractZoomMath.HD_MIN_HEIGHT
                // pixels tall.
                zoomMath.setHDVideo(bmp.getHeight() >= AbstractZoomMath.HD_MIN_HEIGHT);
                ratioCalculated = true;
                if(aspectRatioListener != null){
                    aspectRatioListener.onAspectRatioChange(maxW,maxH);
                }
            }
        }
        // Queued for upload whether or not the ratio was recomputed.
        setBmp(bmp);
    }

    @Override
    public void setSurfaceEventsListener(BaseVideoFragment.SurfaceCallback sc) {
        this.surfaceListener=sc;
    }

    public void setZoomMath(AbstractZoomMath zoomMath) {
        // The renderer reads this field on every frame, so the new object takes effect on the next
        // draw.
        this.zoomMath=zoomMath;

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        super.surfaceDestroyed(holder);
        // Notifies the listener after the base class has handled the destruction.
        if (surfaceListener!=null) surfaceListener.onSurfaceDestroyed();
    }

    /**
     * Runs on the GL thread; its GLES20 calls need the context that onSurfaceCreated() sets up.
     */
    class VideoRenderer implements Renderer {
        /**
         * Positions each vertex by uMVPMatrix and passes its texture coordinate through.
         */
        public final static String VERTEX_SHADER_SOURCE =
                "uniform mat4 uMVPMatrix;" +
                "attribute vec4 vPosition;" +
                        "attribute vec2 a_texCoord;" +
                        "varying vec2 v_texCoord;" +
                        "void main() {" +
                        "  gl_Position = uMVPMatrix * vPosition;" +
                        "  v_texCoord = a_texCoord;" +
                        "}";

        /**
         * Colors each fragment from the bound texture unit at the interpolated coordinate.
         */
        public final  static String FRAGMENT_SHADER_SOURCE =
                "precision mediump float;" +
                "varying vec2 v_texCoord;" +
                "uniform sampler2D s_texture;" +
                "void main() {" +
                "  gl_FragColor = texture2D( s_texture, v_texCoord );" +
                "}";
    
        private int textureHandle;
        private int mvpMatrixHandle;

        /**
         * Linked program, rebuilt for each new surface in onSurfaceCreated().
         */
        int programId;
        Context context;
        public volatile FloatBuffer vertexBuffer;
        public ShortBuffer indexBuffer;
        public volatile  FloatBuffer texCoordBuffer;
        float ratioX=0.0f;
        float ratioY=0.0f;

        private float[] modelMatrix = new float[16];
        private float[] viewMatrix = new float[16];
        private float[] projectionMatrix = new float[16];
        private float[] mvpMatrix = new float[16];
        /**
         * World-space corners; setImageRatio() replaces them with ±ratioX and ±ratioY.
         */
        public volatile float[] vertexCoords = new float[] {
                1.0f,  1.0f, 0.f,   // 0. top right
                1.0f, -1.0f, 0.f,   // 1. bottom right
                -1.0f, -1.0f, 0.f,   // 2. bottom left
                -1.0f,  1.0f, 0.f    // 3. top left
        };
        /**
         * Two triangles, 0-1-2 and 0-2-3, that together cover the quad.
         */
        public short[] drawOrder = new short[] { 0, 1, 2, 0, 2, 3 };
        /**
         * The view matrix looks from z = -1 toward the origin, so world +x appears on the screen's
         * left; vertex 0 therefore shows at the top left and samples texel (0,0), which texImage2D
         * fills from the bitmap's first row.
         */
        public float[] texCoords = new float[] {
                0.0f, 0.0f, // bottom left
                0.0f, 1.0f, // top left
                1.0f, 1.0f, // top right
                1.0f, 0.0f  // bottom right
        };
        /**
         * One texture name, deleted and regenerated for each uploaded bitmap.
         */
        private int[] textureIds = new int[1];

        public VideoRenderer(Context context) {
            this.context = context;
            setImageRatio(1f,1f);
            initBuffers();

        }
        private int compileShader(int shaderType, String source) {
            // Creates, loads and compiles one shader and returns its handle for linking.
            int shader = GLES20.glCreateShader(shaderType);
            GLES20.glShaderSource(shader, source);
            GLES20.glCompileShader(shader);
            return shader;
        }

        private void initBuffers() {
            // Direct, native-order buffers as GL requires: 4 bytes per float and 2 per short. Each
            // is filled before it replaces the field, as the GL thread may be drawing from it.
            FloatBuffer vertices = ByteBuffer.allocateDirect( vertexCoords.length * 4 ) .order( ByteOrder.nativeOrder() ).asFloatBuffer();
            vertices.put( vertexCoords );
            vertices.position( 0 );
            vertexBuffer = vertices;
            ShortBuffer indices = ByteBuffer.allocateDirect( drawOrder.length * 2 ) .order( ByteOrder.nativeOrder() ).asShortBuffer();
            indices.put( drawOrder );
            indices.position( 0 );
            indexBuffer = indices;
            FloatBuffer texCoordinates = ByteBuffer.allocateDirect( texCoords.length * 4 ) .order( ByteOrder.nativeOrder() ).asFloatBuffer(); texCoordinates.put( texCoords );
            texCoordinates.position( 0 );
            texCoordBuffer = texCoordinates;
        }

        private void updateProjection(float screenRatio) {
            // A horizontal range of ±screenRatio and a vertical range of ±1 keep units square.
            // Example: 1920x1080 gives x from -1.778 to 1.778.
            Matrix.orthoM(projectionMatrix, 0, -screenRatio, screenRatio, -1, 1, 1, 50);
            // Eye at z = -1 facing the origin, with +y up.
            Matrix.setLookAtM(viewMatrix, 0, 0, 0, -1f, 0f, 0f, 0f, 0f, 1.0f, 0.0f);           
        }

        public void setImageRatio(float ratioX, float ratioY) {
            synchronized (vertexCoords) {

                // Only the array is replaced; the caller must run initBuffers() afterwards before
                // the draw sees the change.
                this.vertexCoords = new float[]{
                        ratioX, ratioY, 0f,   // 0. top right
                        ratioX, -ratioY, 0f,   // 1. bottom right
                        -ratioX, -ratioY, 0f,   // 2. bottom left
                        -ratioX, ratioY, 0f    // 3. top left
                };
            }
            // Keeps zoomMath informed of the quad's half-extents.
            zoomMath.setImageWRatio (ratioX);
            zoomMath.setImageHRatio (ratioY);
                   
        }

        private void uploadTexture( Bitmap bmp )
        { 
          // Delete old texture
          GLES20.glDeleteTextures( 1, textureIds, 0 );   
          // Generate texture handle:
          GLES20.glGenTextures( 1, textureIds, 0 );
            // Bind texture handle to texturename
            textureHandle=GLES20.glGetUniformLocation(programId, "u_Texture");
          GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
          GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, textureIds[0] );  
          GLES20.glUniform1i(textureHandle, 0);

          // Set filtering
          GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR  );
          GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR  );
            // Clamp-to-edge wrapping with non-mipmap filters is what GLES 2.0 needs to sample
            // textures whose sides are not powers of two, so video frames of any size can be
            // drawn.
            GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE );
            GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE );
            // Load the bitmap into the bound texture.
            GLUtils.texImage2D( GLES20.GL_TEXTURE_2D, 0, bmp, 0 );
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f); 
            GLES20.glClear (GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT); 
            GLES20.glUseProgram(programId);
            
            // The upload happens here because texture calls need the GL thread's context; the
            // bitmap is recycled right after, since GL now holds its own copy of the pixels.
            synchronized (bitmapDirty) {
                if (bitmapDirty && pendingBitmap != null) {
                    uploadTexture( pendingBitmap );
                    pendingBitmap.recycle();
                    pendingBitmap=null;
                    bitmapDirty=false;
                }
            }

            GLES20.glActiveTexture( GLES20.GL_TEXTURE0 );
            GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, textureIds[0] );

            int positionHandle = GLES20.glGetAttribLocation( programId, "vPosition" );
            GLES20.glEnableVertexAttribArray (positionHandle);
            // Three floats per vertex; a stride of 0 means the data is tightly packed.
            GLES20.glVertexAttribPointer (positionHandle, 3, GLES20.GL_FLOAT, false, 0, vertexBuffer);
            
            int texCoordHandle = GLES20.glGetAttribLocation( programId, "a_texCoord" );
            GLES20.glEnableVertexAttribArray( texCoordHandle );
            GLES20.glVertexAttribPointer( texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer );
            
            mvpMatrixHandle = GLES20.glGetUniformLocation(programId, "uMVPMatrix");
            Matrix.setIdentityM(modelMatrix, 0);
            // Scaling and then translating the model matrix applies the translation before the
            // scale, so on screen the translation is multiplied by the scale: scale 2 with
            // translate 0.1 moves the image 0.2.
            Matrix.scaleM(modelMatrix, 0, zoomMath.getScale(), zoomMath.getScale(), 0);
            Matrix.translateM(modelMatrix, 0, zoomMath.getTranslateX(), zoomMath.getTranslateY(), 0);
            // MVP = projection × view × model, built in two steps that reuse mvpMatrix.
            Matrix.multiplyMM(mvpMatrix, 0, viewMatrix, 0, modelMatrix, 0);
            Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, mvpMatrix, 0);
            GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false, mvpMatrix, 0);

            int samplerLoc = GLES20.glGetUniformLocation (programId, "s_texture" );
            GLES20.glUniform1i (samplerLoc, 0);

            // Six indices draw both triangles from indexBuffer.
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, drawOrder.length,GLES20.GL_UNSIGNED_SHORT, indexBuffer);
            GLES20.glDisableVertexAttribArray (positionHandle);
            GLES20.glDisableVertexAttribArray (texCoordHandle);
            // Blocks until GL has finished the frame.
            GLES20.glFinish();
        }
        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            // Runs on the GL thread whenever the surface size changes, including right after
            // creation.
            zoomMath.setViewSizes(width, height);
            GLES20.glViewport (0, 0, width, height);
            updateProjection((float)width/height);

            // Forces the next setBmpRecalculate() to refit the quad to the new size.
            ratioCalculated = false;
            if (surfaceListener!=null) surfaceListener.onSurfaceChanged(width, height);
        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            // Called for each new EGL context, so the program is rebuilt here rather than kept.
            GLES20.glClearColor( 0.0f, 0.0f, 0.0f, 1.0f );

            int vertexShader = compileShader( GLES20.GL_VERTEX_SHADER, VERTEX_SHADER_SOURCE);
            int fragmentShader = compileShader( GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER_SOURCE );

            programId = GLES20.glCreateProgram();
            GLES20.glAttachShader( programId, vertexShader );
            GLES20.glAttachShader( programId, fragmentShader );
            GLES20.glLinkProgram( programId );              
            GLES20.glUseProgram( programId );
            // Notifies the listener once the program is in use.
            if (surfaceListener!=null) surfaceListener.onSurfaceCreated();           
        }
    }
}

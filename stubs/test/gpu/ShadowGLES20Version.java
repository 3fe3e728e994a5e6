/*
 * Stand-in for the GPU, part 2: GL calls do nothing under Robolectric, but the renderer reads the
 * GL version and extension strings when its surface is created. This answers as an OpenGL ES 2.0
 * device with no extensions; everything else is Robolectric's own GLES20 shadow.
 */
package gpu;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

@Implements(GLES20.class)
public class ShadowGLES20Version extends ShadowGLES20 {

    @Implementation
    protected static String glGetString(int name) {
        // Vendor, renderer and every other name get an empty string too, not a driver's answer.
        return name == GLES20.GL_VERSION ? "OpenGL ES 2.0" : "";
    }
}

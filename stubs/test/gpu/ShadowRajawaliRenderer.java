/*
 * Stand-in for the GPU, part 3: the renderer asks EGL whether the calling thread holds a GL
 * context, which Robolectric cannot reach. The start and the tests render on a thread of their
 * own as the GL thread, so the answer is yes.
 */
package gpu;

import org.rajawali3d.renderer.RajawaliRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(RajawaliRenderer.class)
public class ShadowRajawaliRenderer {

    @Implementation
    protected static boolean hasGLContext() {
        // Always yes, even off a GL thread, where the real method asks EGL for the current
        // context.
        return true;
    }
}

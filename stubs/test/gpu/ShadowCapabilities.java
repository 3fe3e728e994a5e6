/*
 * Stand-in for the GPU, part 1: Rajawali's Capabilities asks EGL and GL for the device's limits,
 * which Robolectric cannot reach. This answers as an OpenGL ES 2 device with the eight texture
 * units that ES 2 guarantees. Used by the start and the tests, through robolectric.properties.
 */
package gpu;

import org.rajawali3d.util.Capabilities;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Capabilities.class)
public class ShadowCapabilities {

    @Implementation
    protected static int getGLESMajorVersion() {
        // Fixed here, where Rajawali's Capabilities gets the version from the device.
        return 2;
    }

    @Implementation
    protected int getMaxTextureImageUnits() {
        return 8;
    }
}

/*
 * Stand-in for RajawaliVR's RajawaliVRRenderer, which was never published: a VR renderer whose
 * head tracker would set the head pose. There is no head tracker here, so the head stays level,
 * looking straight ahead. Only what ZeusRenderer uses.
 */
package org.rajawali3d.vr.renderer;

import android.content.Context;

import org.rajawali3d.math.Matrix4;
import org.rajawali3d.math.Quaternion;
import org.rajawali3d.renderer.RajawaliRenderer;

public abstract class RajawaliVRRenderer extends RajawaliRenderer {

    protected Matrix4 mHeadViewMatrix = new Matrix4();

    protected Quaternion mHeadViewQuaternion = new Quaternion();

    public RajawaliVRRenderer(Context context) {
        super(context);
    }
}

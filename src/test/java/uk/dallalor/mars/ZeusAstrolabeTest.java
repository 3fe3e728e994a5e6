/*
 * Unit tests for ZeusAstrolabe on one fixture: a parent holding a sphere at (1, 0, 0) and a light
 * at (0, 2, 0), and a child holding a plane at (1, 0, 0). They check that moving keeps offsets,
 * that turns go about the parent's pivot and apply once per member, that reverse and fixed
 * children behave as their flags say, and that the scene gains and loses the tree's members.
 */
package uk.dallalor.mars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.rajawali3d.ATransformable3D;
import org.rajawali3d.lights.DirectionalLight;
import org.rajawali3d.math.Quaternion;
import org.rajawali3d.math.vector.Vector3;
import org.rajawali3d.primitives.Plane;
import org.rajawali3d.primitives.Sphere;
import org.rajawali3d.scene.RajawaliScene;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ZeusAstrolabeTest {

    private ZeusAstrolabe astrolabe;
    private ZeusAstrolabe child;
    private Sphere sphere;
    private DirectionalLight light;
    private Plane plane;

    @Before
    public void build() {
        astrolabe = new ZeusAstrolabe();
        child = new ZeusAstrolabe();
        sphere = new Sphere(1, 8, 8);
        sphere.setPosition(1, 0, 0);
        light = new DirectionalLight(1, 1, 1);
        light.setPosition(0, 2, 0);
        plane = new Plane(1, 1, 1, 1);
        plane.setPosition(1, 0, 0);
        astrolabe.addSphere(sphere);
        // The sphere is added twice, so the orientation check below shows it was still turned only
        // once.
        astrolabe.addSphere(sphere);
        astrolabe.addLight(light);
        child.addPlane(plane);
        astrolabe.addAstrolabe(child);
    }

    private static void assertAt(ATransformable3D o, double x, double y, double z) {
        Vector3 p = o.getPosition();
        assertEquals(x, p.x, 1e-6);
        assertEquals(y, p.y, 1e-6);
        assertEquals(z, p.z, 1e-6);
    }

    @Test
    public void setPositionMovesTheGroupAndItsChildrenKeepingTheirOffsets() {
        // The first move goes from the origin, so every member shifts by (10, 0, 0).
        astrolabe.setPosition(10, 0, 0);
        assertAt(sphere, 11, 0, 0);
        assertAt(light, 10, 2, 0);
        assertAt(plane, 11, 0, 0);
        // The second move is only (0, 5, 0), so the sphere and the child's plane keep their x of
        // 11.
        astrolabe.setPosition(10, 5, 0);
        assertAt(sphere, 11, 5, 0);
        assertAt(plane, 11, 5, 0);
    }

    @Test
    public void rotateTurnsAboutTheNamedAxesRoundThePositionOnceForEachMember() {
        astrolabe.setPosition(10, 0, 0);
        astrolabe.setAxis(Vector3.Axis.X, Vector3.Axis.Z);
        // With axes X then Z, rotate(0, 90) turns 90 degrees about Z round (10, 0, 0): the offset
        // (1, 0, 0) becomes (0, ±1, 0), and the plane in the child lands at the same point because
        // the child turns about the parent's pivot.
        astrolabe.rotate(0, 90);
        double y = sphere.getPosition().y;
        assertAt(sphere, 10, y, 0);
        assertEquals(1, Math.abs(y), 1e-6);
        assertAt(plane, 10, y, 0);
        // A single 90 degree turn about Z, which a sphere turned twice would not match.
        assertTrue(sphere.getOrientation().equals(new Quaternion().fromAngleAxis(Vector3.Axis.Z, 90), 1e-6));

        // 90 degrees about X takes the offset (0, y, 0) to (0, 0, ±1).
        astrolabe.rotate(90, 0);
        assertAt(sphere, 10, 0, sphere.getPosition().z);
        assertEquals(1, Math.abs(sphere.getPosition().z), 1e-6);

        double z = sphere.getPosition().z;
        // Half a turn about the vertical sends the offset (0, 0, z) to (0, 0, -z) and leaves x at
        // 10.
        astrolabe.spin(180);
        assertAt(sphere, 10, 0, -z);
    }

    @Test
    public void aReverseChildTurnsTheOtherWayAndAFixedOneStays() {
        ZeusAstrolabe fixed = new ZeusAstrolabe();
        Sphere still = new Sphere(1, 8, 8);
        still.setPosition(1, 0, 0);
        fixed.addSphere(still);
        fixed.fixed = true;
        astrolabe.addAstrolabe(fixed);
        // The child holding the plane now turns the opposite way.
        child.reverse = true;

        astrolabe.setAxis(Vector3.Axis.X, Vector3.Axis.Z);
        astrolabe.rotate(0, 90);
        // The sphere and plane start at the same offset, so turning opposite ways puts them at
        // opposite y.
        assertEquals(-sphere.getPosition().y, plane.getPosition().y, 1e-6);
        assertEquals(1, Math.abs(plane.getPosition().y), 1e-6);
        // The fixed child keeps both its position and an identity orientation through the parent's
        // turn.
        assertAt(still, 1, 0, 0);
        assertTrue(still.getOrientation().equals(new Quaternion(), 1e-9));

        // The fixed child's own pivot is still the origin, like the parent's here, so its own turn
        // puts its sphere where the parent's went.
        fixed.rotate(0, 90);
        assertEquals(sphere.getPosition().y, still.getPosition().y, 1e-6);
    }

    @Test
    public void addToSceneAddsEveryMemberAndChildAndRemoveFromSceneTakesThemOut() {
        // A scene needs a renderer to be built.
        RajawaliScene scene = new RajawaliScene(new ZeusRenderer(RuntimeEnvironment.getApplication()));
        astrolabe.addToScene(scene);
        // Scene additions and removals are queued, and running its frame tasks applies them.
        ReflectionHelpers.callInstanceMethod(scene, "performFrameTasks");
        assertEquals(2, scene.getNumChildren());
        assertTrue(scene.getChildrenCopy().contains(sphere) && scene.getChildrenCopy().contains(plane));
        assertTrue(scene.getLights().contains(light));

        astrolabe.removeSphere(sphere);
        // The sphere leaves the group before removeFromScene runs, so it stays in the scene while
        // the plane and the light are taken out.
        astrolabe.removeFromScene(scene);
        ReflectionHelpers.callInstanceMethod(scene, "performFrameTasks");
        assertEquals(1, scene.getNumChildren());
        assertTrue(scene.getChildrenCopy().contains(sphere));
        assertEquals(0, scene.getNumLights());
    }
}

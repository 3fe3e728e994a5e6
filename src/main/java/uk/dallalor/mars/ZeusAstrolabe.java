/*
 * Keeps a tree of scene objects and child astrolabes that move and turn together about a shared
 * pivot. Each move or turn changes every member directly and then repeats on the children, so
 * members hold world positions and the position field is the only pivot. A turn passes its centre
 * down unchanged, so a whole tree swings about the top astrolabe's position, not each child's own.
 * addToScene and removeFromScene walk the same tree, sending lights to the scene's light list and
 * everything else to its children.
 */
package uk.dallalor.mars;

import java.util.ArrayList;

import org.rajawali3d.ATransformable3D;
import org.rajawali3d.Object3D;
import org.rajawali3d.lights.ALight;
import org.rajawali3d.lights.DirectionalLight;
import org.rajawali3d.math.Quaternion;
import org.rajawali3d.math.vector.Vector3;
import org.rajawali3d.primitives.Plane;
import org.rajawali3d.primitives.Sphere;
import org.rajawali3d.scene.RajawaliScene;

/**
 * A group of spheres, planes, lights and child astrolabes that is placed and turned as one body
 * about its position. rotate turns it about the two axes that setAxis names, spin about the
 * vertical as the heading changes. A reverse astrolabe turns the other way, and a fixed one is
 * left in place when its parent turns.
 */
public class ZeusAstrolabe {

    /**
     * Child astrolabes; they follow every move, and every turn unless they are fixed.
     */
    public ArrayList<ZeusAstrolabe> astrolabes = new ArrayList<ZeusAstrolabe>();

    /**
     * The sphere the group is built around.
     */
    public Sphere focus;

    /**
     * Only a parent's turn skips a fixed astrolabe; its own rotate and spin still turn it.
     */
    public boolean fixed = false;

    /**
     * Negates every angle this astrolabe turns by, including turns passed down from a parent, and
     * its children receive the negated angle, so a reverse child of a reverse parent turns the
     * original way.
     */
    public boolean reverse = false;

    public boolean scaled = false;

    /**
     * Objects placed and turned by this astrolabe; the duplicate check in addMember keeps an
     * object added twice from being moved or turned twice.
     */
    private ArrayList<ATransformable3D> members = new ArrayList<ATransformable3D>();

    /**
     * Pivot for rotate and spin; it starts at the origin, so members' starting positions are their
     * offsets from it.
     */
    private Vector3 position = new Vector3();

    private Vector3.Axis firstAxis = Vector3.Axis.X;

    private Vector3.Axis secondAxis = Vector3.Axis.Y;

    public void addSphere(Sphere sphere) {
        addMember(sphere);
    }

    /**
     * Takes the sphere out of the group only; it stays in any scene it was added to, and
     * removeFromScene no longer reaches it.
     */
    public void removeSphere(Sphere sphere) {
        members.remove(sphere);
    }

    public void addPlane(Plane plane) {
        addMember(plane);
    }

    public void addLight(DirectionalLight light) {
        addMember(light);
    }

    public void addAstrolabe(ZeusAstrolabe astrolabe) {
        if (!astrolabes.contains(astrolabe)) astrolabes.add(astrolabe);
    }

    private void addMember(ATransformable3D member) {
        if (!members.contains(member)) members.add(member);
    }

    /**
     * Moves the group, children included, so that its position is (x, y, z); every member keeps
     * its offset from that position.
     */
    public void setPosition(float x, float y, float z) {
        // Works by offset: from the origin, setPosition(10, 0, 0) moves everything by (10, 0, 0),
        // and a following setPosition(10, 5, 0) by only (0, 5, 0).
        move(new Vector3(x, y, z).subtract(position));
    }

    private void move(Vector3 offset) {
        position.add(offset);
        for (ATransformable3D member : members) {
            member.setPosition(member.getPosition().clone().add(offset));
        }
        for (ZeusAstrolabe astrolabe : astrolabes) {
            // Children are shifted by the same offset rather than set to the new position, so they
            // keep their own offsets from the parent.
            astrolabe.move(offset);
        }
    }

    /**
     * Names the axes that rotate turns about, for this astrolabe and its children.
     */
    public void setAxis(Vector3.Axis first, Vector3.Axis second) {
        firstAxis = first;
        secondAxis = second;
        for (ZeusAstrolabe astrolabe : astrolabes) {
            astrolabe.setAxis(first, second);
        }
    }

    /**
     * Turns the group by first degrees about the first axis, then by second degrees about the
     * second.
     */
    public void rotate(float first, float second) {
        turn(firstAxis, first, position);
        turn(secondAxis, second, position);
    }

    /**
     * Turns the group about the vertical axis by the change of heading, in degrees.
     */
    public void spin(float angle) {
        turn(Vector3.Axis.Y, angle, position);
    }

    /**
     * Rotates each member's position about centre and turns its orientation by the same angle,
     * then rotates the pivot, then repeats on the children with the same centre. Example: pivot
     * (10, 0, 0), sphere at (11, 0, 0), 90 about Z: the offset (1, 0, 0) becomes (0, ±1, 0), so
     * the sphere ends at (10, ±1, 0).
     */
    private void turn(Vector3.Axis axis, double angle, Vector3 centre) {
        if (reverse) angle = -angle;
        Quaternion q = new Quaternion().fromAngleAxis(axis, angle);
        for (ATransformable3D member : members) {
            member.setPosition(q.multiply(member.getPosition().clone().subtract(centre)).add(centre));
            member.rotate(axis, angle);
        }
        // For the top call centre is the position itself, so this leaves it unchanged; for a
        // child, centre is the parent's pivot, and the child's pivot must swing round it so later
        // turns stay about the right point.
        position.setAll(q.multiply(position.clone().subtract(centre)).add(centre));
        for (ZeusAstrolabe astrolabe : astrolabes) {
            // Children turn about the parent's centre, not their own position, and with the angle
            // after this astrolabe's reverse has been applied.
            if (!astrolabe.fixed) astrolabe.turn(axis, angle, centre);
        }
    }

    public void addToScene(RajawaliScene scene) {
        for (ATransformable3D member : members) {
            // Members come only through addSphere, addPlane and addLight, so anything that is not
            // a light is an Object3D and the cast holds.
            if (member instanceof ALight) scene.addLight((ALight) member);
            else scene.addChild((Object3D) member);
        }
        for (ZeusAstrolabe astrolabe : astrolabes) {
            astrolabe.addToScene(scene);
        }
    }

    /**
     * Mirrors addToScene over the current members and children.
     */
    public void removeFromScene(RajawaliScene scene) {
        for (ATransformable3D member : members) {
            if (member instanceof ALight) scene.removeLight((ALight) member);
            else scene.removeChild((Object3D) member);
        }
        for (ZeusAstrolabe astrolabe : astrolabes) {
            astrolabe.removeFromScene(scene);
        }
    }
}

/*
 * Builds a two-joint arm under a Humanoid and a skin deformer bound to the elbow, renders it, and
 * checks both the drawn forearm square and the deformed skin point. The outPoint observer copies
 * each new output into a Coordinate so that the test can read it. Clearing the elbow's rotation
 * and rendering again must move both the square and the point.
 */
package sylalin.core;

import static org.junit.Assert.*;

import org.junit.Test;

import sylalin.hanim.Humanoid;
import sylalin.hanim.Joint;
import sylalin.hanim.Segment;

public class HanimTest extends ViewerCase {

    @Test
    public void jointsCarryTheirSegmentsAndTheSkinFollowsItsBone() {
	// a shoulder at the origin and an elbow at x = 1 turned a quarter about z
	Joint shoulder = new Joint(), elbow = new Joint();
	elbow.translation.setValue(new float[] { 1, 0, 0 });
	elbow.rotation.setValue(new float[] { 0, 0, 1, (float) Math.PI / 2 });
	Segment forearm = new Segment();
	forearm.addChildren(new Node[] { Harness.at(2, 0, 0, Harness.shape(Harness.square(), 1, 0, 0)) });
	elbow.addChildren(new Node[] { forearm });
	shoulder.addChildren(new Node[] { elbow });
	Humanoid body = new Humanoid();
	body.humanoidBody.setValue(new Node[] { shoulder });

	// one skin point bound to the elbow, two units along its arm
	PhysiqueSkeletalDeformer skin = new PhysiqueSkeletalDeformer();
	skin.rootBone.setValue(shoulder);
	skin.allBones.setValue(new Node[] { shoulder, elbow });
	// whichBone 1 binds the single skin point to allBones[1], the elbow.
	skin.whichBone.setValue(new int[] { 1 });
	skin.offset.setValue(new float[] { 2, 0, 0 });
	final Coordinate skinPoints = Harness.coordinate(0, 0, 0);
	skin.outPoint.addFieldObserver(new FieldObserver() {
	    public void onFieldChange(Field field, Object data) {
		field.copyValueTo(skinPoints.point);
	    }
	}, null);

	h.scene().addChildren(new Node[] { body, skin });
	h.render();
	// the forearm's square lies around (1, 2, 0): up from the centre, not to the right
	assertEquals(0xff0000, h.pixel(100 + 18, 75 - 36));
	assertEquals(0, h.pixel(100 + 54, 75));
	// The elbow at (1, 0, 0), turned a quarter about z, carries the offset (2, 0, 0) to (1, 2, 0).
	assertArrayEquals(new float[] { 1, 2, 0 }, skinPoints.point.getValue(), 1e-5f);

	elbow.rotation.setValue(new float[] { 0, 0, 1, 0 });
	h.render();
	// With the rotation cleared, the same offset lands at 1 + 2 = 3 on x.
	assertArrayEquals(new float[] { 3, 0, 0 }, skinPoints.point.getValue(), 1e-5f);
	assertEquals(0xff0000, h.pixel(100 + 54, 75));
    }
}

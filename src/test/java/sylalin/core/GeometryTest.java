/*
 * Renders each geometry node type through the shared harness h and checks pixels. Many tests end
 * in assertDrawnGreen, which adds a node to the scene, renders, and requires a clearly green
 * centre pixel and an untouched corner. Other tests check state the nodes build while rendering:
 * the coordinate index an ElevationGrid generates, the points an Extrusion produces, and the
 * smoothing groups and adjacency of a MultiMesh. Nodes added to the scene within one test stay
 * there, so later checks in that test also see the earlier nodes.
 */
package sylalin.core;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Each geometry node, drawn green in front of the default viewpoint, covers the middle of the
 * frame and leaves the corner to the background.
 */
public class GeometryTest extends ViewerCase {

    private void assertDrawnGreen(Node node) {
	h.scene().addChildren(new Node[] { node });
	h.render();
	int c = h.center();
	// The green byte must exceed 60 while the red and blue bytes are exactly zero. The hex string
	// is the failure message.
	assertTrue(Integer.toHexString(c), (c >> 8 & 0xff) > 60 && (c >> 16) == 0 && (c & 0xff) == 0);
	// A value of 0 at (3, 3) means nothing was drawn in the corner.
	assertEquals(0, h.pixel(3, 3));
    }

    /**
     * Builds a Color node of count RGB triples, all pure green. The loop starts at index 1 and
     * steps by 3, so only the G of each triple becomes 1. For example, count 2 gives {0, 1, 0, 0,
     * 1, 0}.
     */
    private static Color colors(int count) {
	Color color = new Color();
	float[] c = new float[3 * count];
	for (int i = 1; i < c.length; i += 3)
	    c[i] = 1;
	color.color.setValue(c);
	return color;
    }

    @Test
    public void cone() {
	assertDrawnGreen(Harness.shape(new Cone(), 0, 1, 0));
    }

    @Test
    public void cylinder() {
	assertDrawnGreen(Harness.shape(new Cylinder(), 0, 1, 0));
    }

    @Test
    public void elevationGrid() {
	ElevationGrid grid = new ElevationGrid();
	grid.xDimension.setValue(3);
	grid.zDimension.setValue(3);
	// A 3 by 3 grid takes nine heights, and all zeros give a flat sheet.
	grid.height.setValue(new float[9]);
	Transform t = Harness.at(-1, 1, 0, Harness.shape(grid, 0, 1, 0));
	// The quarter turn about x maps the grid's upward normal (0, 1, 0) to (0, 0, 1), so the flat
	// sheet faces the viewer. The offset moves it over the centre.
	t.rotation.setValue(new float[] { 1, 0, 0, (float) Math.PI / 2 });
	assertDrawnGreen(t);
    }

    @Test
    public void elevationGridWaitsForItsHeightsAndFollowsANewLayout() {
	ElevationGrid grid = new ElevationGrid();
	grid.xDimension.setValue(2);
	grid.zDimension.setValue(3);
	h.scene().addChildren(new Node[] { Harness.shape(grid, 0, 1, 0) });
	h.render();
	// No heights were set for the 2 by 3 grid, so rendering builds no coordinates and coord stays
	// null.
	assertNull(grid.coord.getValue());

	grid.height.setValue(new float[6]);
	h.render();
	// Once the six heights exist, the grid builds its index. The second entry of the first face
	// equals xDimension: 2 here, and 3 after the relayout below.
	assertEquals(2, grid.coordIndex.getValue()[1]);
	// 3 by 2 has as many points and quads as 2 by 3, laid out anew
	grid.xDimension.setValue(3);
	grid.zDimension.setValue(2);
	h.render();
	assertEquals(3, grid.coordIndex.getValue()[1]);
	// With three columns, the second texture point's u is one step of 1 / (3 - 1) = .5.
	assertEquals(.5f, ((TextureCoordinate) grid.texCoord.getValue()).point.getValue()[2], 0);
    }

    @Test
    public void extrusion() {
	// The default Extrusion is lowered half a unit so that it straddles the centre of the frame.
	assertDrawnGreen(Harness.at(0, -.5f, 0, Harness.shape(new Extrusion(), 0, 1, 0)));
    }

    @Test
    public void extrusionCapsOnAOnePointSpineAndTurnsEachRingInItsFrame() {
	Extrusion caps = new Extrusion();
	// A spine of a single point gives the caps the test name refers to. The quarter turn below
	// stands them up to face the viewer.
	caps.spine.setValue(new float[] { 0, 0, 0 });
	Transform t = Harness.at(0, 0, 0, Harness.shape(caps, 0, 1, 0));
	t.rotation.setValue(new float[] { 1, 0, 0, (float) Math.PI / 2 });
	assertDrawnGreen(t);

	// one orientation for every spine point turns the rings as the same one given per point
	Extrusion once = new Extrusion(), each = new Extrusion();
	float quarter = (float) Math.PI / 2;
	for (Extrusion e : new Extrusion[] { once, each })
	    e.spine.setValue(new float[] { 0, 0, 0, 2, 0, 0 });
	// One orientation for a two-point spine must give the same points, within 1e-5, as that
	// orientation repeated per point below.
	once.orientation.setValue(new float[] { 0, 1, 0, quarter });
	each.orientation.setValue(new float[] { 0, 1, 0, quarter, 0, 1, 0, quarter });
	h.scene().addChildren(new Node[] { Harness.shape(once, 0, 1, 0), Harness.shape(each, 0, 1, 0) });
	h.render();
	assertArrayEquals(((Coordinate) once.coord.getValue()).point.getValue(), ((Coordinate) each.coord.getValue()).point.getValue(), 1e-5f);
    }

    /** A NurbsSurface of two by two control points, green. */
    private static Shape patch(float... controlPoint) {
	NurbsSurface patch = new NurbsSurface();
	patch.uOrder.setValue(2);
	patch.vOrder.setValue(2);
	// Order 2 with knots {0, 0, 1, 1} in both directions makes the patch run straight between its
	// four control points.
	patch.uKnot.setValue(new float[] { 0, 0, 1, 1 });
	patch.vKnot.setValue(new float[] { 0, 0, 1, 1 });
	patch.controlPoint.setValue(controlPoint);
	patch.weight.setValue(new float[] { 1, 1, 1, 1 });
	patch.uDimension.setValue(2);
	patch.vDimension.setValue(2);
	// With solid false the patch is drawn from either side.
	patch.solid.setValue(false);
	return Harness.shape(patch, 0, 1, 0);
    }

    @Test
    public void nurbsSurface() {
	assertDrawnGreen(patch(-1, -1, 0, 1, -1, 0, -1, 1, 0, 1, 1, 0));
    }

    @Test
    public void pointSet() {
	PointSet points = new PointSet();
	// The point at the origin lands on the centre pixel, and pointSize 5 enlarges it.
	points.coord.setValue(Harness.coordinate(0, 0, 0, 2, 2, 0));
	points.color.setValue(colors(2));
	points.pointSize.setValue(5);
	assertDrawnGreen(Harness.shape(points, 0, 1, 0));
    }

    @Test
    public void indexedLineSet() {
	IndexedLineSet lines = new IndexedLineSet();
	lines.coord.setValue(Harness.coordinate(-1, 0, 0, 1, 0, 0, 1, 1, 0));
	// The -1 ends the polyline 0-1-2, whose first segment runs through the centre along the x
	// axis.
	lines.coordIndex.setValue(new int[] { 0, 1, 2, -1 });
	lines.color.setValue(colors(3));
	assertDrawnGreen(Harness.shape(lines, 0, 1, 0));
    }

    @Test
    public void nurbsLineSet() {
	// a net flattened onto the x axis
	assertDrawnGreen(net(-1, 0, 0, 1, 0, 0, -1, 0, 0, 1, 0, 0));
    }

    /** A NurbsLineSet of two by two control points, its lines in the emissive colour. */
    private static Shape net(float... controlPoint) {
	NurbsLineSet net = new NurbsLineSet();
	net.uOrder.setValue(2);
	net.vOrder.setValue(2);
	net.uKnot.setValue(new float[] { 0, 0, 1, 1 });
	net.vKnot.setValue(new float[] { 0, 0, 1, 1 });
	net.controlPoint.setValue(controlPoint);
	net.weight.setValue(new float[] { 1, 1, 1, 1 });
	net.uDimension.setValue(2);
	net.vDimension.setValue(2);
	// The diffuse colour is black, so any green must come from the emissive colour set on the next
	// line.
	Shape shape = Harness.shape(net, 0, 0, 0);
	((Material) ((Appearance) shape.appearance.getValue()[0]).material.getValue()).emissiveColor.setValue(new float[] { 0, 1, 0 });
	return shape;
    }

    @Test
    public void shortInputDrawsNothingAndANurbsNetClosesItsLastRow() {
	// fewer control point floats than the dimensions ask, no coord node, a key short of its floats
	IndexedFaceSet empty = new IndexedFaceSet();
	// Indices are given, but there is no coord node for them to refer to.
	empty.coordIndex.setValue(new int[] { 0, 1, 2, -1 });
	// The patch and the net each get only six floats, two control points, where 2 by 2 needs four.
	h.scene().addChildren(new Node[] { patch(-1, -1, 0, 1, -1, 0), Harness.shape(empty, 0, 1, 0),
		net(-1, -1, 0, 1, -1, 0) });
	h.render();
	// Every pixel's RGB must be zero, so none of the three short inputs drew anything.
	for (int i = 0; i < h.device().pixels.length; i++)
	    assertEquals(0, h.device().pixels[i] & 0xffffff);
	OrientationInterpolator turn = new OrientationInterpolator();
	turn.key.setValue(new float[] { 0, 1 });
	turn.keyValue.setValue(new float[] { 0, 1, 0, 0 });
	// Two keys but only one four-float keyValue; setting the fraction must complete without an
	// exception.
	turn.fraction.setValue(.5f);

	// a square net: its top row, the last one built, is drawn along its whole length
	h.scene().addChildren(new Node[] { net(-1, -1, 0, 1, -1, 0, -1, 1, 0, 1, 1, 0) });
	h.render();
	// Both the y = 57 and y = 93 rows must be pure green from x 83 to 117. This shows that neither
	// horizontal edge of the net stops short.
	for (int x = 83; x < 118; x++) {
	    assertEquals(0x00ff00, h.pixel(x, 57));
	    assertEquals(0x00ff00, h.pixel(x, 93));
	}
    }

    @Test
    public void multiMeshSmoothingGroupsAdjacencyAndAShortLastFace() {
	// a quad, two triangles, and a triangle on its top edge
	MultiMesh mesh = new MultiMesh();
	mesh.coord.setValue(Harness.coordinate(-1, -1, 0, 1, -1, 0, 1, 1, 0, -1, 1, 0, 0, 2, 0));
	// The quad 0-1-2-3 and the triangle 3-2-4 on its top edge, each closed by -1.
	mesh.coordIndex.setValue(new int[] { 0, 1, 2, 3, -1, 3, 2, 4, -1 });
	mesh.smoothingIndex.setValue(new int[] { 1, -1, 2 });
	h.scene().addChildren(new Node[] { Harness.shape(mesh, 0, 1, 0) });
	h.render();
	assertArrayEquals(new int[] { 1 }, mesh.smoothGroups[1]);
	assertArrayEquals(new int[] { 2 }, mesh.smoothGroups[2]);
	// the quad's corner 2 (slot 2) lies on the quad's other triangle and on the top one
	assertArrayEquals(new int[] { 1, 2 }, mesh.adjacency[2]);

	// a last face of two indices and no -1, drawn as wire
	MultiMesh wire = new MultiMesh();
	wire.coord.setValue(Harness.coordinate(-1, -1, 0, 1, -1, 0, 1, 1, 0, -1, 1, 0));
	// The trailing 0, 2 has no closing -1. Nothing is asserted, so rendering it as wire only has
	// to finish without an exception.
	wire.coordIndex.setValue(new int[] { 0, 1, 2, 3, -1, 0, 2 });
	MultiAppearance lines = new MultiAppearance();
	lines.wire.setValue(true);
	Shape shape = new Shape();
	shape.appearance.setValue(new Node[] { lines });
	shape.geometry.setValue(wire);
	h.scene().addChildren(new Node[] { shape });
	h.render();
    }

    @Test
    public void multiMeshWithoutAppearanceOrWithANullOneIsDrawn() {
	MultiMesh bare = MultiAppearanceTest.square(), withNull = MultiAppearanceTest.square();
	Shape first = new Shape(), second = new Shape();
	first.geometry.setValue(bare);
	// The appearance array holds a single null entry.
	second.appearance.setValue(new Node[] { null });
	second.geometry.setValue(withNull);
	h.scene().addChildren(new Node[] { Harness.at(-1.5f, 0, 0, first), Harness.at(1.5f, 0, 0, second) });
	h.render();
	// The squares 1.5 units left and right of centre both render white. A missing appearance and a
	// null one give the same result.
	assertEquals(0xffffff, h.pixel(70, 75));
	assertEquals(0xffffff, h.pixel(130, 75));
    }

    @Test
    public void multiMesh() {
	MultiMesh mesh = new MultiMesh();
	mesh.coord.setValue(Harness.coordinate(-1, -1, 0, 1, -1, 0, 1, 1, 0, -1, 1, 0));
	mesh.coordIndex.setValue(new int[] { 0, 1, 2, 3, -1 });
	assertDrawnGreen(Harness.shape(mesh, 0, 1, 0));
    }
}

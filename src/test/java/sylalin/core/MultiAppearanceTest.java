/*
 * Renders MultiMesh and IndexedFaceSet squares under MultiAppearance nodes and checks pixel
 * colours. The tests cover diffuse, opacity, specular, bump and environment maps, per-face
 * appearance groups, maps left out for lack of texture coordinates, and conversion between
 * Appearance and MultiAppearance. Textures are small PNGs written by the harness and loaded
 * through the viewer. quadrants samples one pixel per quarter of the square, so a 2 by 2 image
 * gives one texel per sample. lit adds a square with a dim grey material whose specular colour
 * each lighting test chooses.
 */
package sylalin.core;

import static org.junit.Assert.*;

import org.junit.Test;

public class MultiAppearanceTest extends ViewerCase {

    /** The square as a MultiMesh, its image upright: (0, 0) at the top left. */
    static MultiMesh square() {
	MultiMesh mesh = new MultiMesh();
	mesh.coord.setValue(Harness.coordinate(-1, -1, 0, 1, -1, 0, 1, 1, 0, -1, 1, 0));
	mesh.coordIndex.setValue(new int[] { 0, 1, 2, 3, -1 });
	TextureCoordinate uv = new TextureCoordinate();
	// One texture point per corner, in the order coordIndex visits the corners.
	uv.point.setValue(new float[] { 0, 0, 1, 0, 1, 1, 0, 1 });
	TextureCoordinateMapping mapping = new TextureCoordinateMapping();
	mapping.texCoord.setValue(uv);
	// The square carries a single texture mapping, at index 0.
	mesh.textureMappings.setValue(new Node[] { mapping });
	return mesh;
    }

    @Test
    public void diffuseMapColoursAMultiMesh() throws Exception {
	DiffuseMap map = new DiffuseMap();
	// 0xcb is 203, about 255 times 0.8.
	map.texture.setValue(h.load(Harness.png(2, 2, 0xff0000, 0x00ff00, 0x0000ff, 0xffffff)));
	MultiAppearance appearance = new MultiAppearance();
	Material material = new Material();
	appearance.material.setValue(material);
	appearance.diffuseMap.setValue(map);
	Shape shape = new Shape();
	shape.appearance.setValue(new Node[] { appearance });
	shape.geometry.setValue(square());
	h.scene().addChildren(new Node[] { shape });
	h.render();
	// the image, upright, times the default diffuse colour 0.8
	assertArrayEquals(new int[] { 0xcb0000, 0x00cb00, 0x0000cb, 0xcbcbcb }, quadrants());
    }

    /** The colours in the middle of the square's four quarters, left to right, top to bottom. */
    int[] quadrants() {
	// The samples lie nine pixels either side of the centre (100, 75) on each axis.
	return new int[] { h.pixel(91, 66), h.pixel(109, 66), h.pixel(91, 84), h.pixel(109, 84) };
    }

    @Test
    public void opacityMap() throws Exception {
	OpacityLevelMap opacity = new OpacityLevelMap();
	// Each image row is white then black, so the left column is opaque and the right column clear.
	opacity.texture.setValue(h.load(Harness.png(2, 2, 0xffffff, 0, 0xffffff, 0)));
	MultiAppearance appearance = new MultiAppearance();
	appearance.material.setValue(new Material());
	appearance.opacityLevelMap.setValue(opacity);
	Shape shape = new Shape();
	shape.appearance.setValue(new Node[] { appearance });
	shape.geometry.setValue(square());
	// The blue square sits one unit behind the mapped one.
	h.scene().addChildren(new Node[] { shape, Harness.at(0, 0, -1, Harness.shape(Harness.square(), 0, 0, 1)) });
	h.render();
	// the white half is opaque, the black half lets the blue square behind show
	assertArrayEquals(new int[] { 0xcbcbcb, 0x0000ff, 0xcbcbcb, 0x0000ff }, quadrants());
    }

    Shape lit(MultiAppearance appearance, float specular) {
	Material material = new Material();
	material.diffuseColor.setValue(new float[] { .25f, .25f, .25f });
	material.specularColor.setValue(new float[] { specular, specular, specular });
	material.shininess.setValue(.5f);
	appearance.material.setValue(material);
	Shape shape = new Shape();
	shape.appearance.setValue(new Node[] { appearance });
	shape.geometry.setValue(square());
	h.scene().addChildren(new Node[] { shape });
	return shape;
    }

    @Test
    public void specularMap() throws Exception {
	SpecularLevelMap map = new SpecularLevelMap();
	map.texture.setValue(h.load(Harness.png(2, 2, 0xffffff, 0, 0xffffff, 0)));
	MultiAppearance appearance = new MultiAppearance();
	appearance.specularLevelMap.setValue(map);
	// Full specular colour, so where the map allows it the highlight saturates to white.
	lit(appearance, 1);
	h.render();
	// specular light only where the map is white
	assertArrayEquals(new int[] { 0xffffff, 0x3f3f3f, 0xffffff, 0x3f3f3f }, quadrants());
    }

    @Test
    public void bumpMap() throws Exception {
	BumpLevelMap map = new BumpLevelMap();
	map.texture.setValue(h.load(Harness.png(2, 2, 0x009f7f, 0x007f7f, 0x00bf7f, 0x007f7f)));
	MultiAppearance appearance = new MultiAppearance();
	appearance.bumpLevelMap.setValue(map);
	// Specular is 0, so only the diffuse light and the bump map's effect on it remain.
	lit(appearance, 0);
	h.render();
	// normals turned away from the headlight darken; the more, the darker
	int[] q = quadrants();
	// The top-right quarter keeps the plain diffuse value, while the left quarters darken, the
	// bottom one most, yet not to black.
	assertEquals(0x3f3f3f, q[1]);
	assertTrue(q[0] < q[1] && q[2] < q[0] && q[2] > 0);
    }

    @Test
    public void sphereMap() throws Exception {
	EnvironmentSphereMap map = new EnvironmentSphereMap();
	// A 4 by 4 image whose top two rows are red and bottom two rows are green.
	map.texture.setValue(h.load(Harness.png(4, 4, new int[] { 0xff0000, 0xff0000, 0xff0000, 0xff0000, 0xff0000, 0xff0000, 0xff0000, 0xff0000, 0x00ff00, 0x00ff00, 0x00ff00, 0x00ff00, 0x00ff00, 0x00ff00, 0x00ff00, 0x00ff00 })));
	MultiAppearance appearance = new MultiAppearance();
	appearance.environmentMap.setValue(map);
	lit(appearance, 0);
	h.render();
	// facing the camera, the middle of the sphere map (red) is added to the diffuse light
	assertArrayEquals(new int[] { 0xff3f3f, 0xff3f3f, 0xff3f3f, 0xff3f3f }, quadrants());
	// without its texture the map is left out
	map.texture.setValue(null);
	h.render();
	assertArrayEquals(new int[] { 0x3f3f3f, 0x3f3f3f, 0x3f3f3f, 0x3f3f3f }, quadrants());

	// the largest map, 4096 texels, is 16 times the 256 one
	map.computeLevel(4096);
	// 16 is 2 to the 4th, hence a shift of 4, and no downscale is needed.
	assertEquals(4, map.shiftAmount);
	assertFalse(map.downscaled);
    }

    @Test
    public void cubeMap() throws Exception {
	// A 24 by 4 strip of six 4 by 4 faces. i % 24 / 4 picks the face from the column. For example,
	// i = 30 is column 6, which takes faces[1].
	int[] strip = new int[4 * 24];
	int[] faces = { 0x0000ff, 0xffff00, 0x00ffff, 0x00ff00, 0xff00ff, 0xffffff };
	for (int i = 0; i < strip.length; i++)
	    strip[i] = faces[i % 24 / 4];
	EnvironmentCubeMap map = new EnvironmentCubeMap();
	int[] red = new int[16];
	java.util.Arrays.fill(red, 0xff0000);
	PixelBasedTexture left = h.load(Harness.png(4, 4, red));
	// Only the left face is set before the first render.
	map.leftTexture.setValue(left);
	MultiAppearance appearance = new MultiAppearance();
	appearance.environmentMap.setValue(map);
	lit(appearance, 0);
	h.render();
	// the strip given after a single face leaves that face's own image as it was
	map.allTextures.setValue(h.load(Harness.png(24, 4, strip)));
	h.render();
	// The left texture's image is red, so its blue channel at [0][0] is still 0 after the strip is
	// set.
	assertEquals(0, left.pixelSource.textureMap.blueChannel[0][0]);
	// the view bounces straight back, to +z: the front face (green)
	assertArrayEquals(new int[] { 0x3fff3f, 0x3fff3f, 0x3fff3f, 0x3fff3f }, quadrants());
    }

    @Test
    public void appearanceConvertsToMultiAppearanceAndBack() {
	Appearance appearance = new Appearance();
	Material material = new Material();
	PixelBasedTexture texture = new PixelBasedTexture();
	appearance.material.setValue(material);
	appearance.texture.setValue(texture);
	Shape shape = new Shape();
	shape.appearance.setValue(new Node[] { appearance });
	Node[] multi = new Node[1];
	// Converts the entry at index 0 of the field and writes the result into slot 0 of the array.
	AppearanceConverter.copyToMultiAppearance(shape.appearance, 0, multi);
	MultiAppearance m = (MultiAppearance) multi[0];
	assertSame(material, m.material.getValue());
	// The Appearance's texture becomes the DiffuseMap's texture, the same instance.
	assertSame(texture, ((DiffuseMap) m.diffuseMap.getValue()).texture.getValue());

	// Puts the converted node back on the shape so it can be converted in the other direction.
	shape.appearance.setValue(multi);
	Node[] single = new Node[1];
	AppearanceConverter.copyToAppearance(shape.appearance, 0, single);
	assertSame(material, ((Appearance) single[0]).material.getValue());
	assertSame(texture, ((Appearance) single[0]).texture.getValue());
    }

    static MultiAppearance coloured(float r, float g, float b) {
	Material material = new Material();
	material.diffuseColor.setValue(new float[] { r, g, b });
	MultiAppearance appearance = new MultiAppearance();
	appearance.material.setValue(material);
	return appearance;
    }

    @Test
    public void groupsTakeTheirAppearancesFromTheFirstFrameFollowAChangeAndMayBeTransparent() {
	MultiMesh mesh = square();
	// The square is split along the 0-2 diagonal. Triangle 0-1-2 is the bottom-right half and
	// takes appearance 0 (red); triangle 0-2-3 is the top-left half and takes appearance 1 (blue).
	mesh.coordIndex.setValue(new int[] { 0, 1, 2, -1, 0, 2, 3, -1 });
	mesh.appearanceIndex.setValue(new int[] { 0, 1 });
	Shape shape = new Shape();
	shape.appearance.setValue(new Node[] { coloured(1, 0, 0), coloured(0, 0, 1) });
	shape.geometry.setValue(mesh);
	h.scene().addChildren(new Node[] { shape });
	// Only one frame is drawn, so both groups must already be in place on the first frame.
	h.viewer.renderFrame();
	assertEquals(0x0000ff, h.pixel(91, 66));
	assertEquals(0xff0000, h.pixel(109, 84));

	// a transparent group is drawn too, over the background
	MultiAppearance red = (MultiAppearance) shape.appearance.getValue()[0];
	((Material) red.material.getValue()).transparency.setValue(.5f);
	h.render();
	assertEquals(0x0000ff, h.pixel(91, 66));
	// Half-transparent red over the black background gives 0x7e, about half of 0xff.
	assertEquals(0x7e0000, h.pixel(109, 84));

	// Both triangles now take the red appearance, and the render must follow that change.
	mesh.appearanceIndex.setValue(new int[] { 0, 0 });
	((Material) red.material.getValue()).transparency.setValue(0f);
	h.render();
	assertEquals(0xff0000, h.pixel(91, 66));
	assertEquals(0xff0000, h.pixel(109, 84));
    }

    @Test
    public void mapsWithoutCoordinatesAreLeftOut() throws Exception {
	PixelBasedTexture image = h.load(Harness.png(1, 1, 0x00ff00));
	MultiAppearance unmapped = coloured(1, 0, 0);
	// modulated, the green map would turn the red material black
	((Material) unmapped.material.getValue()).modulateTextureWithDiffuse.setValue(true);
	DiffuseMap diffuse = new DiffuseMap();
	diffuse.texture.setValue(image);
	unmapped.diffuseMap.setValue(diffuse);
	SpecularLevelMap specular = new SpecularLevelMap();
	specular.texture.setValue(image);
	unmapped.specularLevelMap.setValue(specular);
	MultiMesh none = square();
	// With an empty textureMappings list, no map has coordinates.
	none.textureMappings.setValue(new Node[0]);

	MultiAppearance outOfRange = coloured(0, 0, 1);
	OpacityLevelMap opacity = new OpacityLevelMap();
	opacity.texture.setValue(image);
	// Index 3 points past the only mapping the square has.
	opacity.textureMappingIndex.setValue(3);
	outOfRange.opacityLevelMap.setValue(opacity);
	Shape a = new Shape(), b = new Shape();
	a.appearance.setValue(new Node[] { unmapped });
	a.geometry.setValue(none);
	b.appearance.setValue(new Node[] { outOfRange });
	b.geometry.setValue(square());
	h.scene().addChildren(new Node[] { Harness.at(-3, 0, 0, a), Harness.at(3, 0, 0, b) });
	h.render();
	// The squares moved 3 units left and right each show their plain material colour, 0xfe,
	// unaffected by their maps.
	assertEquals(0xfe0000, h.pixel(100 - 54, 75));
	assertEquals(0x0000fe, h.pixel(100 + 54, 75));
    }

    @Test
    public void multiAppearanceOnAnIndexedFaceSet() throws Exception {
	DiffuseMap map = new DiffuseMap();
	map.texture.setValue(h.load(Harness.png(2, 2, 0xff0000, 0x00ff00, 0x0000ff, 0xffffff)));
	MultiAppearance appearance = coloured(1, 1, 1);
	appearance.diffuseMap.setValue(map);
	IndexedFaceSet square = Harness.square();
	TextureCoordinate uv = new TextureCoordinate();
	uv.point.setValue(new float[] { 0, 0, 1, 0, 1, 1, 0, 1 });
	// The IndexedFaceSet gets its texture coordinates from texCoord rather than from a mapping
	// node.
	square.texCoord.setValue(uv);
	Shape shape = new Shape();
	shape.appearance.setValue(new Node[] { appearance });
	shape.geometry.setValue(square);
	h.scene().addChildren(new Node[] { shape });
	h.render();
	// The white diffuse colour passes the image through, so each quarter shows its texel at 0xfe.
	assertArrayEquals(new int[] { 0xfe0000, 0x00fe00, 0x0000fe, 0xfefefe }, quadrants());
    }
}

/*
 * Builds a cone mesh for the inherited indexed face set: vertex positions go into a private
 * Coordinate node, texture points into a private TextureCoordinate node, and face lists into
 * coordIndex and texCoordIndex. The constructor makes the cone an observer of its own shape
 * fields, and each change of them runs rebuild. Rebuild regenerates positions every time, but
 * texture points and indices only when the dirty flag says the side count or the enabled parts
 * changed. With fewer than three sides, or with side and bottom both off, the points and indices
 * are cleared instead.
 */
package sylalin.core;

public class Cone extends IndexedFaceSet implements FieldObserver
{
	public final FloatField bottomRadius = new FloatField(this, "bottomRadius", 25, 1);
	public final FloatField height = new FloatField(this, "height", 25, 2);
	public final IntField numSides = new IntField(this, "numSides", 27, 16);
	public final BooleanField side = new BooleanField(this, "side", 0, true);
	public final BooleanField bottom = new BooleanField(this, "bottom", 0, true);

	private Coordinate coordNode = new Coordinate(); 
	private TextureCoordinate texCoordNode = new TextureCoordinate();

	/**
	 * Marks that array sizes and index lists must be regenerated; it starts true so the first
	 * rebuild allocates everything, and rebuild clears it only after all three builders have run.
	 */
	boolean dirty = true;
	
	protected void buildIndices()
	{
		if (!dirty)
			return;
		
		// Each triangle takes four entries, three vertices and a -1 terminator, so 16 sides with
		// both parts on need 128 entries.
		int count = 0;
		int sides = numSides.getValue();
		
		if (side.getValue()) count += 4 * sides;
		if (bottom.getValue()) count += 4 * sides;
		int coordIdx[] = new int[count];
		int texIdx[] = new int[count];
		int offset = 0;
		
		if (side.getValue())
		{
			// Side triangles join the apex (point 0) to ring point s+2 and the next ring point,
			// wrapping from the last ring point back to point 2.
			for(int s = 0; s < sides; s++)
			{
				coordIdx[4*s] = 0; 
				coordIdx[4*s+1] = s + 2;
				coordIdx[4*s+2] = s == sides - 1 ? 2 : s + 3; 
				coordIdx[4*s+3] = -1;

				texIdx[4*s] = s + 1; 
				texIdx[4*s+1] = sides + 1 + s;
				texIdx[4*s+2] = sides + 1 + s + 1; 
				texIdx[4*s+3] = -1;
			}		
				
			offset += 4 * sides; 
		}

		if (bottom.getValue())
		{
			// Bottom triangles fan from the base center (point 1) in reversed ring order compared
			// to the sides, and use the last texture point, the disc center, for that center
			// vertex.
			for(int s = 0; s < sides; s++)
			{
				coordIdx[offset+4*s] = 1; 
				coordIdx[offset+4*s+1] = s == sides - 1 ? 2 : s + 3;
				coordIdx[offset+4*s+2] = s + 2; 
				coordIdx[offset+4*s+3] = -1;

				texIdx[offset+4*s] = 3 * (sides + 1) -1; 
				texIdx[offset+4*s+1] = s == sides - 1 ? 2 * (sides + 1) : 2 * (sides + 1) + s + 1; 
				texIdx[offset+4*s+2] = 2 * (sides + 1) + s; 
				texIdx[offset+4*s+3] = -1;
			}
		}
		
		coordIndex.setValue(coordIdx);
		texCoordIndex.setValue(texIdx);
	}

	public Cone()
	{		
		bottomRadius.addFieldObserver(this, null);
		height.addFieldObserver(this, null);
		side.addFieldObserver(this, null);
		bottom.addFieldObserver(this, null);
		numSides.addFieldObserver(this, null);
		
		rebuild();
		creaseAngle.setValue(2);
	}

	public void onFieldChange(Field field, Object newValue) 
	{
		if (field == side || field == bottom || field == numSides)
		{
			// Topology changes must set the flag before rebuild runs, or the texture and index
			// builders would return early and keep arrays sized for the old shape.
			dirty = true;
		}
		
		if (field == bottomRadius || field == height || field == side || field == bottom || field == numSides)
		{
			rebuild();
		} 
		else
		{
			super.onFieldChange(field, newValue);
		}
	}
	
	protected void rebuild()
	{
		// too few sides or nothing to draw: clear the geometry
		if (numSides.getValue() < 3 || (!bottom.getValue() && !side.getValue()))
		{
			coordNode.point.setValue(null);
			coordIndex.setValue(null);
		}
		else
		{
			buildCoordinates();
			buildTexCoords();
			buildIndices();
		}
		
		dirty = false;
	}

	float[] pointValues = null;
	
	protected void buildCoordinates()
	{
		if (coord.getValue() != coordNode)
			coord.setValue(coordNode);
		
		// When only radius or height changed, the existing array keeps its size and is overwritten
		// in place.
		if (dirty)
			pointValues = new float[3 * (numSides.getValue() + 2)];
		
		pointValues[0] = 0;
		pointValues[1] = .5f * height.getValue();
		pointValues[2] = 0;
		
		pointValues[3] = 0;
		pointValues[4] = -.5f * height.getValue();
		pointValues[5] = 0;
		
		int idx = 6; 
		// Ring points lie at -h/2, starting on the -z axis; with 4 sides the first two are (0,
		// -h/2, -r) and (-r, -h/2, 0).
		for (int n = 0; n < numSides.getValue(); n++)
		{
			pointValues[idx++] = (float)(bottomRadius.getValue() * -Math.sin(2*Math.PI*n/numSides.getValue()));
			pointValues[idx++] = -.5f * height.getValue();
			pointValues[idx++] = (float)(bottomRadius.getValue() * -Math.cos(2*Math.PI*n/numSides.getValue()));
		}
		
		coordNode.point.setValue(pointValues);
	}
	
    protected void finalize() throws Throwable 
    {
		bottomRadius.removeFieldObserver(this);
		height.removeFieldObserver(this);
		side.removeFieldObserver(this);
		bottom.removeFieldObserver(this);
		numSides.removeFieldObserver(this);

		super.finalize();
	}
    
	protected void buildTexCoords()
	{
		if (!dirty) return;

		if (texCoord.getValue() != texCoordNode)
			texCoord.setValue(texCoordNode);
		
		int sides = numSides.getValue();
		// Three blocks of sides+1 two-component points: a row at v=1, a row at v=0, and a disc
		// fitted into the unit square whose last entry is its center (0.5, 0.5); half is the float
		// count of one block.
		int half = 2 * (sides + 1);
				
		float[] texCoords = new float[3 * half];
		int idx1 = 0, idx2 = half, idx3 = 2 * half;
		
		for(int s = 0; s < sides + 1; s++)
		{
			texCoords[idx1++] = (float)s / sides;
			texCoords[idx1++] = 1; 

			texCoords[idx2++] = (float)s / sides;
			texCoords[idx2++] = 0; 
			
			if (s < sides)
			{
				texCoords[idx3++] = (float)(.5 + .5 * -Math.sin(2*Math.PI*s/sides));
				texCoords[idx3++] = (float)(.5 + .5 * -Math.cos(2*Math.PI*s/sides));
			}
			else
			{
				texCoords[idx3++] = .5f;
				texCoords[idx3++] = .5f;
			}
		}

		texCoordNode.point.setValue(texCoords);
	}
}

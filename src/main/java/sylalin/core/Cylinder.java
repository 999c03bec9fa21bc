/*
 * Builds a cylinder mesh for the inherited indexed face set, with optional side, bottom and top
 * parts. Positions go into a private Coordinate node, texture points into a private
 * TextureCoordinate node, and face lists into coordIndex and texCoordIndex. The cylinder observes
 * its own shape fields: radius or height changes only refill positions, while side, top, bottom or
 * side-count changes set the dirty flag so rebuild also regenerates texture points and indices.
 * Fewer than three sides, or every part off, clears points and indices.
 */
package sylalin.core;

public class Cylinder extends IndexedFaceSet implements FieldObserver
{
	public final FloatField radius = new FloatField(this, "radius", 25, 1);
	public final FloatField height = new FloatField(this, "height", 25, 2);
	public final BooleanField side = new BooleanField(this, "side", 0, true);
	public final BooleanField bottom = new BooleanField(this, "bottom", 0, true);
	public final BooleanField top = new BooleanField(this, "top", 0, true);
	public final IntField numSides = new IntField(this, "numSides", 27, 16);

	private Coordinate coordNode = new Coordinate(); 
	private TextureCoordinate texCoordNode = new TextureCoordinate();

	/**
	 * True when array sizes and index lists must be regenerated; starts true so the first rebuild
	 * allocates everything.
	 */
	boolean dirty = true;
	
	protected void buildIndices()
	{
		if (!dirty)
			return;
		
		// Side quads take five entries (four vertices plus -1) and each cap triangle four, so 16
		// sides with all parts on give 80 + 64 + 64 = 208 entries.
		int count = 0;
		int sides = numSides.getValue();
		
		if (side.getValue()) count += 5 * sides;
		if (bottom.getValue()) count += 4 * sides;
		if (top.getValue()) count += 4 * sides;
		
		int coordIdx[] = new int[count];
		int texIdx[] = new int[count];
		int offset = 0;
		
		if (side.getValue())
		{
			// Point layout: 0 top center, 1 bottom center, 2..sides+1 top ring, sides+2..2*sides+1
			// bottom ring. Each quad runs top s, bottom s, next bottom, next top; with 4 sides the
			// last quad is 5, 9, 6, 2.
			for(int s = 0; s < sides; s++)
			{
				coordIdx[5*s] = 2 + s; 
				coordIdx[5*s+1] = 2 + sides + s;
				coordIdx[5*s+2] = s == sides - 1 ? 2 + sides : 2 + sides + s + 1; 
				coordIdx[5*s+3] = s == sides - 1 ? 2 : 2 + s + 1; 
				coordIdx[5*s+4] = -1;

				texIdx[5*s] = s; 
				texIdx[5*s+1] = sides + 1 + s;
				texIdx[5*s+2] = sides + 1 + s + 1; 
				texIdx[5*s+3] = s + 1;
				texIdx[5*s+4] = -1;
			}		
				
			offset += 5 * sides; 
		}

		// The bottom cap fans from point 1 through the next and then the current bottom ring
		// point, using the third texture block, whose last entry is the disc center.
		if (bottom.getValue())
		{
			for(int s = 0; s < sides; s++)
			{
				coordIdx[offset+4*s] = 1; 
				coordIdx[offset+4*s+1] = s == sides - 1 ? 2 + sides : sides + s + 3;
				coordIdx[offset+4*s+2] = sides + s + 2; 
				coordIdx[offset+4*s+3] = -1;

				texIdx[offset+4*s] = 3 * (sides + 1) -1; 
				texIdx[offset+4*s+1] = s == sides - 1 ? 2 * (sides + 1) : 2 * (sides + 1) + s + 1; 
				texIdx[offset+4*s+2] = 2 * (sides + 1) + s; 
				texIdx[offset+4*s+3] = -1;
			}
			
			offset += 4 * sides;
		}

		// The top cap fans from point 0 through the current and then the next top ring point,
		// taking texture points from the fourth block centered on its last entry, 4*(sides+1)-1.
		if (top.getValue())
		{
			for(int s = 0; s < sides; s++)
			{
				coordIdx[offset+4*s] = 0; 
				coordIdx[offset+4*s+1] = s + 2;
				coordIdx[offset+4*s+2] = s == sides - 1 ? 2 : s + 3; 
				coordIdx[offset+4*s+3] = -1;

				texIdx[offset+4*s] = 4 * (sides + 1) -1; 
				texIdx[offset+4*s+1] = 3 * (sides + 1) + s;
				texIdx[offset+4*s+2] = s == sides - 1 ? 3 * (sides + 1) : 3 * (sides + 1) + s + 1; 
				texIdx[offset+4*s+3] = -1;
			}
		}

		coordIndex.setValue(coordIdx);
		texCoordIndex.setValue(texIdx);
	}

	public Cylinder()
	{
		super();
		
		radius.addFieldObserver(this, null);
		height.addFieldObserver(this, null);
		side.addFieldObserver(this, null);
		bottom.addFieldObserver(this, null);
		top.addFieldObserver(this, null);
		numSides.addFieldObserver(this, null);
		
		rebuild();
		creaseAngle.setValue(.9f);
	}

	public void onFieldChange(Field field, Object newValue) 
	{
		if (field == side || field == top || field == bottom || field == numSides)
		{
			// Set before rebuild runs, so the texture and index builders regenerate instead of
			// returning early.
			dirty = true;
		}
		
		if (field == radius || field == height || field == side || field == bottom || field == top || field == numSides)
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
		if (numSides.getValue() < 3 || (!top.getValue() && !bottom.getValue() && !side.getValue()))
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
		
		// Cleared last so that buildCoordinates, buildTexCoords and buildIndices all see the same
		// flag value in one pass.
		dirty = false;
	}

	float[] pointValues = null;
	
	protected void buildCoordinates()
	{
		if (coord.getValue() != coordNode)
			coord.setValue(coordNode);
		
		// Both rings are stored, so the array holds 2*sides+2 points; it is reallocated only when
		// the topology changed.
		if (dirty)
			pointValues = new float[3 * (2 * numSides.getValue() + 2)];
		
		pointValues[0] = 0;
		pointValues[1] = .5f * height.getValue();
		pointValues[2] = 0;
		
		pointValues[3] = 0;
		pointValues[4] = -.5f * height.getValue();
		pointValues[5] = 0;
		
		int idx1 = 6; 
		// idx2 starts after the top ring, so each pass writes the same x and z to a top point and
		// its matching bottom point.
		int idx2 = 6 + 3 * numSides.getValue(); 
		for (int n = 0; n < numSides.getValue(); n++)
		{
			float s = (float)(radius.getValue() * -Math.sin(2*Math.PI*n/numSides.getValue()));
			float c = (float)(radius.getValue() * -Math.cos(2*Math.PI*n/numSides.getValue()));
			
			pointValues[idx1++] = s;
			pointValues[idx1++] = .5f * height.getValue();
			pointValues[idx1++] = c;
			
			pointValues[idx2++] = s;
			pointValues[idx2++] = -.5f * height.getValue();
			pointValues[idx2++] = c;
		}
		
		coordNode.point.setValue(pointValues);
	}
	
    /**
     * Detaches from the six observed fields before the inherited finalize runs.
     */
    protected void finalize() throws Throwable 
    {
		radius.removeFieldObserver(this);
		height.removeFieldObserver(this);
		side.removeFieldObserver(this);
		bottom.removeFieldObserver(this);
		top.removeFieldObserver(this);
		numSides.removeFieldObserver(this);

		super.finalize();
	}
    
	protected void buildTexCoords()
	{
		if (!dirty) return;

		if (texCoord.getValue() != texCoordNode)
			texCoord.setValue(texCoordNode);
		
		int sides = numSides.getValue();
		int half = 2 * (sides + 1);
		
		// Four blocks of sides+1 points: top row at v=1, bottom row at v=0, bottom cap disc, top
		// cap disc; the top disc uses +cos where the bottom disc uses -cos, so its v runs
		// mirrored.
		float[] texCoords = new float[4 * half];
		int idx1 = 0, idx2 = half, idx3 = 2 * half, idx4 = 3 * half;
		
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

				texCoords[idx4++] = (float)(.5 + .5 * -Math.sin(2*Math.PI*s/sides));
				texCoords[idx4++] = (float)(.5 + .5 * Math.cos(2*Math.PI*s/sides));
			}
			else
			{
				texCoords[idx3++] = .5f;
				texCoords[idx3++] = .5f;

				texCoords[idx4++] = .5f;
				texCoords[idx4++] = .5f;
			}
		}

		texCoordNode.point.setValue(texCoords);
	}
}

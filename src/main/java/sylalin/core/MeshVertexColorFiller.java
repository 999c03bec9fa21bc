package sylalin.core;

class MeshVertexColorFiller
{
	/**
	 * Writes RGB triples per vertex into geometry.normals, not colors. Whenever nothing can be
	 * filled, it clears normals and returns false.
	 */
	static boolean fillVertexColors(Mesh self)
	{
		TriangleArray geometry = ((TriangleArray) self.geometryData);
		
		float[] dataNormals = geometry.normals;
		int len0 = geometry.triangleCount;
		int numGeomVertexData = geometry.stride;
		
		// resets
		if (len0 == 0 || numGeomVertexData == 0)
		{
			geometry.normals = null;
			return false;
		}
		
		/* N.B. CoordIndex isn't tested so this filler is done without
		   checking vertex indexing (i.e. CoordIndex and ColorIndex
		   must match). */

		// no color values
		if (self.colorValues == null || self.colorValues.value == null || 
			self.colorValues.value.length <= 0)
		{
			geometry.normals = null;
			return false;
		}
		
		int[] colorIndex = self.colorIndex.value;
		float[] cv = self.colorValues.value;
		// Only whole triples count: 10 floats give 3 colors, and the trailing value is ignored.
		int numColors = self.colorValues.value.length / 3;
		int numFaces = self.polygonCount;
		boolean perFaceColors = true;
		
		// reallocate normals
		if (dataNormals == null || dataNormals.length < numGeomVertexData)
			dataNormals = geometry.normals = new float[numGeomVertexData];
				
		// per vertex colors
		
		if (colorIndex != null) // default index
		{
			// grab max color index 
			
			int numColorIndex = colorIndex.length;
			
			// Indexed colors need at least one entry per polygon. A -1 entry, or an index past the
			// last color, falls back to per-polygon colors.
			if (numColorIndex > 0 && (numColorIndex >= numFaces)) // min requirements
			{				
				perFaceColors = false;
				int maxIdx = -1;
				
				for (int i = 0; i < numColorIndex; i++)
				{
					if (colorIndex[i] == -1)
					{
						perFaceColors = true;
						break; // wrong index
					}
					
					if (colorIndex[i] > maxIdx)
						maxIdx = colorIndex[i];
				}
				
				if (!perFaceColors)
				{
					if (maxIdx > (numColors - 1))
						perFaceColors = true;
					else
					{
						self.adjacencyDirty = true;
						
						// fill vertex normals array
						for (int i = 0; i < len0; i++)
							System.arraycopy(cv, colorIndex[self.polygonOwner[i]] * 3, dataNormals, i*3, 3);
						
						return true;
					}
				}
			}
		}
		
		// per face colors
		
		if (perFaceColors && (numColors >= numFaces)) // requirements
		{
			// fill normals (per face colors)
			
			self.adjacencyDirty = true;
			
			// Polygon n uses color n directly, so this needs at least as many colors as polygons.
			for (int i = 0; i < len0; i++)
			{
				// 3-indices per color (i.e. [r,g,b])
				
				System.arraycopy(cv, self.polygonOwner[i] * 3, dataNormals, i*3, 3);
			}
			
			return true;
		}
		
		geometry.normals = null;
		return false;
	}	
}

package sylalin.core;

class LineSetVertexColorFiller
{
	/**
	 * Writes RGB triples per vertex into geometry.weights. Whenever nothing can be filled, it
	 * clears weights and returns false.
	 */
	static boolean fillLineVertexColors(IndexedLineSet self)
	{
		IndexedFloatArray geometry = ((IndexedFloatArray) self.geometryData);
		
		float[] dataWeights = geometry.weights;
		int len0 = geometry.offset;
		int numGeomVertexData = geometry.stride;
		
		// resets
		if (len0 == 0 || numGeomVertexData == 0)
		{
			geometry.weights = null;
			return false;
		}
		
		/* N.B. CoordIndex isn't tested so this filler is done without
		   checking vertex indexing (i.e. CoordIndex and ColorIndex
		   must match). */

		// no color values
		if (self.colorValues == null || self.colorValues.value == null || 
			self.colorValues.value.length <= 0)
		{
			geometry.weights = null;
			return false;
		}
		
		int[] colorIndex = self.colorIndex.value;
		float[] cv = self.colorValues.value;
		// Only whole triples count: 7 floats give 2 colors.
		int numColors = self.colorValues.value.length / 3;
		int numFaces = self.lineCount;
		boolean perFaceColors = true;
		
		// reallocate normals
		if (dataWeights == null || dataWeights.length < (len0 * 3))
			dataWeights = geometry.weights = new float[len0 * 3];
		
		// per vertex colors
		
		if (colorIndex != null) // default index
		{
			// grab max color index 
			
			int numColorIndex = colorIndex.length;
			
			// Indexed colors need at least one entry per line. Any negative entry, or an index
			// past the last color, falls back to per-line colors.
			if (numColorIndex > 0 && (numColorIndex >= numFaces)) // min requirements
			{				
				perFaceColors = false;
				int maxIdx = -1;
				
				for (int i = 0; i < numColorIndex; i++)
				{
					if (colorIndex[i] < 0)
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
						
						// fill vertex normals array (per vertex colors)
						for (int i = 0; i < len0; i++)
							System.arraycopy(cv, colorIndex[self.lineOwner[i]] * 3, dataWeights, i*3, 3);
						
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
			
			// Line n uses color n directly, so this needs at least as many colors as lines.
			for (int i = 0; i < len0; i++)
			{
				// 3-indices per color (i.e. [r,g,b])
				
				System.arraycopy(cv, self.lineOwner[i] * 3, dataWeights, i*3, 3);
			}
			
			return true;
		}
		
		geometry.weights = null;
		return false;
	}
}

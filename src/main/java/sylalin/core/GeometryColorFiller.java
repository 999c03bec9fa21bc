package sylalin.core;

class GeometryColorFiller
{
	/**
	 * Fills geometry.scratch with one RGB triple per vertex entry. It uses colorIndex when that
	 * mirrors coordIndex, and otherwise colors picked by coordinate index. When neither fits, it
	 * clears colors and returns false.
	 */
	static boolean fillCoordColors(Mesh self)
	{
		TriangleArray geometry = ((TriangleArray) self.geometryData);
		
		float[] dataCoord = geometry.scratch;
		int len0 = geometry.triangleCount;
		int numGeomVertexData = geometry.stride;
		
		// resets
		if (len0 == 0 || numGeomVertexData == 0)
		{
			geometry.scratch = null;
			return false;
		}
		
		// no color values
		if (self.colorValues == null || self.colorValues.value == null || 
			self.colorValues.value.length <= 0)
		{
			geometry.scratch = null;
			return false;
		}
		
		int[] coordIndex = self.coordIndex.value;
		int[] colorIndex = self.colorIndex.value;
		float[] cv = self.colorValues.value;
		int numColors = self.colorValues.value.length / 3;
		boolean perFaceColors = true;
		
		// reallocate coord
		if (dataCoord == null || dataCoord.length != (numGeomVertexData*3))
			dataCoord = geometry.scratch = new float[numGeomVertexData * 3];
		
		// per vertex colors
		
		if (colorIndex != null) // default index
		{
			// grab max color index 
			
			int numColorIndex = coordIndex.length;
			
			// colorIndex must be at least as long as coordIndex and hold -1 at exactly the same
			// positions. A mismatch, or an index past the last color, switches to the
			// coordinate-indexed path below.
			if (colorIndex.length>0 && (colorIndex.length>=numColorIndex)) // min requirements
			{				
				perFaceColors = false;
				int maxIdx = -1;
				
				for (int i = 0; i<numColorIndex; i++)
				{
					if (coordIndex[i]==-1 && colorIndex[i] != -1 ||
						coordIndex[i] != -1 && colorIndex[i] == -1)
					{
						perFaceColors = true;
						break; // wrong index
					}
					
					if (colorIndex[i]>maxIdx)
						maxIdx = colorIndex[i];
				}
				
				if (!perFaceColors)
				{
					if (maxIdx > (numColors - 1))
						perFaceColors = true;
					else
					{
						int perColor = -1;
						int tmpColor1 = -1;
						int tmpColor2 = -1;
						int firstCoord = 0;
						
						int tmpIdx = 0;
						
						self.adjacencyDirty = true;
						
						// fill coord array (per vertex colors)
						
						for (int perCoord = 0; perCoord < numColorIndex; perCoord++)
						{
							// Skips positions where a full triangle can't start.
							if (coordIndex[perCoord] == -1 || perCoord + 2 >= numColorIndex || coordIndex[perCoord+1] == -1 ||
								coordIndex[perCoord+2] == -1)
							{
								continue;
							}
							
							perColor = colorIndex[perCoord];
							
							// get color order accord. geometry
							
							if (self.ccw.value)
							{
								tmpColor1 = colorIndex[perCoord+1];
								tmpColor2 = colorIndex[perCoord+2];
							}
							else
							{
								tmpColor2 = colorIndex[perCoord+1];
								tmpColor1 = colorIndex[perCoord+2];
							}

							// 3 coords per vertex
							
							// tris tmpColor
							System.arraycopy(cv, perColor * 3, dataCoord, tmpIdx, 3);
							tmpIdx += 3;
							System.arraycopy(cv, tmpColor1 * 3, dataCoord, tmpIdx, 3);
							tmpIdx += 3;
							System.arraycopy(cv, tmpColor2 * 3, dataCoord, tmpIdx, 3);
							tmpIdx += 3;

							// remaining tris of the polygon share its first color
							
							firstCoord = perCoord;
									
							// Stops on the -1 separator; the outer increment then steps past it.
							while ((perCoord += 1) < numColorIndex && coordIndex[perCoord] != -1)
							{
								// find next tris
								if ((perCoord + 2) >= numColorIndex || coordIndex[perCoord+1] == -1 ||
									coordIndex[perCoord+2] == -1)
									continue;
								
								perColor = colorIndex[firstCoord];
								
								if (self.ccw.value)
								{
									tmpColor1 = colorIndex[perCoord+1];
									tmpColor2 = colorIndex[perCoord+2];
								}
								else
								{
									// invert color order
									
									tmpColor2 = colorIndex[perCoord+1];
									tmpColor1 = colorIndex[perCoord+2];
								}
								
								// 3 points per vertex
								// 3 coords per vertex
								
								System.arraycopy(cv, perColor * 3, dataCoord, tmpIdx, 3);
								tmpIdx += 3;
								System.arraycopy(cv, tmpColor1 * 3, dataCoord, tmpIdx, 3);
								tmpIdx += 3;
								System.arraycopy(cv, tmpColor2 * 3, dataCoord, tmpIdx, 3);
								tmpIdx += 3;
							}
						} // perCoord<numColorIndex

						return true;
					}
				}
			}
		}
		
		// per face colors fillers
		
		if (perFaceColors) // requirements
		{
			// fill coord colors (per face colors)
			
			int maxIdx = -1;
			// Each entry of geometry.indices selects the color with the same number. Colors must
			// therefore cover every coordinate index: indices up to 7 need 8 colors, which is 24
			// floats.
			int[] dataVertices = geometry.indices; // per coord/vertex
			int perGeoIdx = coordIndex.length;
			
			for (int i = 0; i < perGeoIdx; i++)
				if (coordIndex[i] > maxIdx)
					maxIdx = coordIndex[i];
			
			// Each pass copies three entries, so stride must be a multiple of three.
			if (maxIdx <= (numColors-1))
			{
				self.adjacencyDirty = true;
				
				// 3 coords/colors/indices per vertex
				// 3 points per vertex
				
				for (int i = 0, tmpIdx = 0; i<numGeomVertexData;)
				{
					System.arraycopy(cv, dataVertices[i++]*3, dataCoord, tmpIdx, 3); tmpIdx+=3;
					System.arraycopy(cv, dataVertices[i++]*3, dataCoord, tmpIdx, 3); tmpIdx+=3;
					System.arraycopy(cv, dataVertices[i++]*3, dataCoord, tmpIdx, 3); tmpIdx+=3;
				}
				
				return true;
			}
		}
		
		geometry.scratch = null;
		return false;
	}
	
	/**
	 * The line version writes two RGB triples per segment. In coordIndex, -1 ends a polyline and
	 * -2 closes it back to its first vertex.
	 */
	static boolean fillLineCoordColors(IndexedLineSet self)
	{
		IndexedFloatArray geometry = ((IndexedFloatArray) self.geometryData);
		
		float[] dataCoord = geometry.scratch;
		int len0 = geometry.offset;
		int numGeomVertexData = geometry.stride;
		
		// resets
		if (len0 == 0 || numGeomVertexData == 0)
		{
			geometry.scratch = null;
			return false;
		}
		
		// no color values
		if (self.colorValues == null || self.colorValues.value == null || 
			self.colorValues.value.length <= 0)
		{
			geometry.scratch = null;
			return false;
		}
		
		int[] coordIndex = self.coordIndex.value;
		int[] colorIndex = self.colorIndex.value;
		float[] cv = self.colorValues.value;
		int numColors = self.colorValues.value.length / 3;
		boolean perFaceColors = true;
		
		// reallocate coord
		if (dataCoord == null || dataCoord.length != (numGeomVertexData*3))
			dataCoord = geometry.scratch = new float[numGeomVertexData * 3];
		
		// per vertex colors
		
		if (colorIndex != null) // default index
		{
			// grab max color index 
			
			int numColorIndex = coordIndex.length;
			
			if (colorIndex.length>0 && (colorIndex.length>=numColorIndex)) // min requirements
			{				
				perFaceColors = false;
				int maxIdx = -1;
				
				for (int i = 0; i<numColorIndex; i++)
				{
					// Both -1 and -2 count as separators here. The signs of coordIndex and
					// colorIndex must match at every position.
					if (coordIndex[i]<0 && colorIndex[i] > -1 ||
						coordIndex[i] > -1 && colorIndex[i] < 0)
					{
						perFaceColors = true;
						break; // wrong index
					}
					
					if (colorIndex[i]>maxIdx)
						maxIdx = colorIndex[i];
				}
				
				if (!perFaceColors)
				{
					if (maxIdx > (numColors - 1))
						perFaceColors = true;
					else
					{
						int perColor = -1;
						int tmpColor1 = -1;
						int tmpColor2 = -1;
						int firstCoord = 0;
						
						self.adjacencyDirty = true;
						
						// fill coord array (per vertex colors)
						
						for (int i = 0, perCoord = 0; perCoord < numColorIndex; perCoord++)
						{
							// Skips positions where the vertex or the next one is a -1/-2 marker.
							if (coordIndex[perCoord]==-1 || perCoord + 1 >= numColorIndex || coordIndex[perCoord+1]==-1 || 
								coordIndex[perCoord]==-2 || coordIndex[perCoord+1]==-2) // -2 degenerate
							{
								continue; // find next vertex
							}
							
							perColor = colorIndex[perCoord];
							tmpColor1 = colorIndex[perCoord+1];
							
							// 2 coords per vertex
							
							// line tmpColor
							System.arraycopy(cv, perColor * 3, dataCoord, i, 3);
							i+=3;
							System.arraycopy(cv, tmpColor1 * 3, dataCoord, i, 3);
							i+=3;
							
							firstCoord = perCoord;
									
							// Adds one segment per further vertex until a negative index. If the
							// next entry is -2, the segment goes back to the polyline's first
							// vertex. Coords 0 1 2 -2 with colors a b c give (a,b), (b,c), (c,a).
							for (; (perCoord += 1)<numColorIndex;)
							{
								if (coordIndex[perCoord] > -1) // possible next valid line
								{
									// The last vertex has no successor, so it adds no segment.
									if ((perCoord + 1) < numColorIndex) // in array index
									{
										if (coordIndex[perCoord + 1] == -1)
											continue; // next line invalid
										else if (coordIndex[perCoord + 1] == -2)
										{
											// -2 closes the line at its first vertex
											
											tmpColor1 = colorIndex[perCoord];
											tmpColor2 = colorIndex[firstCoord];
										}
										else
										{
											tmpColor1 = colorIndex[perCoord];
											tmpColor2 = colorIndex[perCoord+1];
										}
																					
										// 2 points per vertex
										// 2 coords per vertex
										
										System.arraycopy(cv, tmpColor1 * 3, dataCoord, i, 3);
										i+=3;
										System.arraycopy(cv, tmpColor2 * 3, dataCoord, i, 3);
										i+=3;
									}
								}
								else // find next valid line
									break;
								
							} // next line
						} // perCoord<numColorIndex
						
						return true;
					}
				}
			}
		}
		
		// per face colors fillers
		
		if (perFaceColors) // requirements
		{
			// fill coord colors (per face colors)
			
			int[] dataVertices = geometry.indices; // per coord/vertex
			int maxIdx = -1;
			int perGeoIdx = coordIndex.length;
			
			for (int i = 0; i < perGeoIdx; i++)
				if (coordIndex[i] > maxIdx)
					maxIdx = coordIndex[i];
			
			// Colors must cover every coordinate index, as in the triangle version.
			if (maxIdx <= (numColors-1))
			{
				self.adjacencyDirty = true;
				
				// 2 coords/indices per vertex
				// 2 points per vertex
				
				for (int i = 0, tmpIdx = 0; i<numGeomVertexData;)
				{
					System.arraycopy(cv, dataVertices[i++]*3, dataCoord, tmpIdx, 3); tmpIdx+=3;
					System.arraycopy(cv, dataVertices[i++]*3, dataCoord, tmpIdx, 3); tmpIdx+=3;
				}
				
				return true;
			}
		}
		
		geometry.scratch = null;
		return false;
	}	
}

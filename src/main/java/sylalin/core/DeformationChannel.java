package sylalin.core;

abstract public class DeformationChannel extends Node
{
	/**
	 * Deforms the given mesh vertices.
	 * 
	 * @param vertices the coordinate vertices of the mesh to deform. 
	 */
	abstract public void deform(float[] vertices);
}

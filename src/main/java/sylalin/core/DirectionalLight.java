package sylalin.core;

import sylalin.math.MatUtil;

public class DirectionalLight extends Light
{
    public boolean isHeadlight;
    public float[] lightColor;
    public float[] lightDirection;
    
    public final FloatArrayField direction = new FloatArrayField(this, "direction", 15, new float[] {0, 0, -1});

    public DirectionalLight()
    {
    	isHeadlight = false;
    	lightColor = new float[3];
    	lightDirection = new float[] {0, 0, -1};
    }
    
	protected void updateLight(ShoutRenderer renderer)
	{
		if (direction.value != null)
		{
			// Needs at least three components; a null direction keeps the previous lightDirection.
			System.arraycopy(direction.value, 0, lightDirection, 0, 3);
			
			// Headlight directions are used as given, without group or view transforms.
			if (!isHeadlight)
			{
				// bring the direction through the enclosing group transforms, then into view space
				for(int i = renderer.getNodeStackSize(); --i >= 0;)
					if (renderer.getNode(i) instanceof Group)
						MatUtil.transformDirection(((Group)renderer.getNode(i)).getTransformMatrix(), lightDirection, lightDirection);
								
				MatUtil.transformDirection(renderer.getViewMatrix(), lightDirection, lightDirection);			
			}
			
			// Normalized after the transforms, which may scale the vector.
			MatUtil.normalize(lightDirection);
		}
		
		// A light that is off contributes zero color but is still added to renderedObjects.
		for(int i = 3; --i >= 0;)
			lightColor[i] = on.value ? intensity.value * color.value[i] : 0;
		
		renderer.renderedObjects.addElement(this);
	}
}

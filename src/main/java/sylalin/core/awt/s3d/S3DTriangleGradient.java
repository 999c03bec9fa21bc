/*
 * Computes how a value given at three screen vertices changes per pixel along X and along Y.
 * Positions are first rounded to fixed point with four fractional bits, and the deltas and inverse
 * determinant are formed from them. The results stay in fields that the scan reads after each
 * call, so each call overwrites the previous triangle's values.
 */
package sylalin.core.awt.s3d;

public class S3DTriangleGradient
{
    float [] vertexValues;
    float gradientX, gradientY; // change of the interpolated value along x and y
    float invDeterminant, negInvDeterminant;
    float deltaX1, deltaY1, deltaX2, deltaY2;
    int [] fixedPoints;

    public S3DTriangleGradient()
    {
        vertexValues = new float[3];
        fixedPoints = new int[6];
    }

    // computes the gradients
    void computeGradients(float fx0, float y0, 
                          float channel0, 
                          float fx1, float y1, 
                          float channel1, 
                          float fx2, float y2, 
                          float channel2)
    {
        // input vertices are scaled to 12.4:
        fixedPoints[0] = (int) (fx0 * 16.0f + 0.49999f);
        fixedPoints[1] = (int) (y0 * 16.0f + 0.49999f);
        fixedPoints[2] = (int) (fx1 * 16.0f + 0.49999f);
        fixedPoints[3] = (int) (y1 * 16.0f + 0.49999f);
        fixedPoints[4] = (int) (fx2 * 16.0f + 0.49999f);
        fixedPoints[5] = (int) (y2 * 16.0f + 0.49999f);

        deltaX1 = (fixedPoints[2] ) - (fixedPoints[4]);
        deltaY1 = fixedPoints[1] - fixedPoints[5];

        deltaX2 = fixedPoints[0] - fixedPoints[4];
        deltaY2 = fixedPoints[3] - fixedPoints[5];

        // The deltas are 16 times their pixel values, so this equals one over the determinant in
        // pixel units; a zero-area triangle gives infinity or NaN without throwing.
        invDeterminant = 16.0f /  (((deltaX1) * (deltaY1)/16.0f) - ((deltaX2) * (deltaY2)/16.0f));
        negInvDeterminant = -invDeterminant;

        vertexValues[0] = channel0;
        vertexValues[1] = channel1;
        vertexValues[2] = channel2;

        // Scale deltas from fixed point to float:
        deltaX1 *= (1/16f);
        deltaY1 *= (1/16f);
        deltaX2 *= (1/16f);
        deltaY2 *= (1/16f);

        gradientX = invDeterminant *(
            ((vertexValues[1] - vertexValues[2]) * deltaY1)
            - ((vertexValues[0] - vertexValues[2]) * deltaY2));
        gradientY = negInvDeterminant *(
            ((vertexValues[1] - vertexValues[2]) * deltaX2)
            - ((vertexValues[0] - vertexValues[2]) * deltaX1));
    }
}

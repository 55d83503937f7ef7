/*
 * Builds immutable 3x3 projective transforms between quadrilaterals and applies them to points.
 * mapPoints treats a point as the row vector (x, y, 1) and divides by the z it gets from column 2.
 * quadToSquare gives the matrix that sends the unit-square corners (0,0), (1,0), (1,1), (0,1) to
 * the four given points in that order. squareToQuad reverses that through the adjugate, and
 * quadToQuad chains the two so that each corner (x_i, y_i) lands on (u_i, v_i).
 */
package unnamed;

public final class Matrix3x3 {

  public final float m00, m01, m02, m10, m11, m12, m20, m21, m22;


  /**
   * Arguments come column by column (m00, m10, m20, then m01 and so on), not in field order, and
   * every factory here passes its values in this order.
   */
  public Matrix3x3(float m00, float m10, float m20, float m01, float m11, float m21, float m02, float m12, float m22) {
    this.m00 = m00;
    this.m01 = m01;
    this.m02 = m02;
    this.m10 = m10;
    this.m11 = m11;
    this.m12 = m12;
    this.m20 = m20;
    this.m21 = m21;
    this.m22 = m22;
  }

  public static Matrix3x3 quadToQuad(float x0, float y0, float x1, float y1, float x2, float y2, float x3, float y3, float u0, float v0, float u1, float v1, float u2, float v2, float u3, float v3) {
    Matrix3x3 square2quad = squareToQuad(x0, y0, x1, y1, x2, y2, x3, y3);
    Matrix3x3 quad2square = quadToSquare(u0, v0, u1, v1, u2, v2, u3, v3);
    return quad2square.multiply(square2quad);
  }


  public static Matrix3x3 squareToQuad(float x0, float y0, float x1, float y1, float x2, float y2, float x3, float y3) {
    Matrix3x3 inverse = quadToSquare(x0, y0, x1, y1, x2, y2, x3, y3);
    return inverse.adjugate();
  }


  public static Matrix3x3 quadToSquare(float x0, float y0, float x1, float y1, float x2, float y2, float x3, float y3) {
    final float sx = x0 - x1 + x2 - x3;
    final float sy = y0 - y1 + y2 - y3;

    // sx and sy are zero when the corners form a parallelogram, so no perspective terms are
    // needed; (0,0), (2,0), (2,1), (0,1) gives m00 = 2, m11 = 1 and zero elsewhere in the linear
    // part, which scales x by 2.
    if (sx == 0 && sy == 0) {
      // affine or linear mapping
      final float a00 = x1 - x0;
      final float a01 = x2 - x1;
      final float a11 = y1 - y0;
      final float a12 = y2 - y1;
      return new Matrix3x3(a00, a01, x0,
              a11, a12, y0,
              0.0f, 0.0f, 1.0f);
    } else {
      final float dx1 = x1 - x2;
      final float dx2 = x3 - x2;
      final float dy1 = y1 - y2;
      final float dy2 = y3 - y2;
      // When corners 1, 2 and 3 are collinear, det is zero and the float divisions give infinities
      // or NaN instead of throwing.
      final float det = dx1 * dy2 - dx2 * dy1;

      final float a13 = (sx * dy2 - sy * dx2) / det;
      final float a23 = (dx1 * sy - dy1 * sx) / det;

      final float a00 = x1 - x0 + a13 * x1;
      final float a01 = x3 - x0 + a23 * x3;
      final float a10 = y1 - y0 + a13 * y1;
      final float a11 = y3 - y0 + a23 * y3;
      return new Matrix3x3(a00, a01, x0,
              a10, a11, y0,
              a13, a23, 1.0f);
    }
  }


  /**
   * The result is the transposed cofactor matrix, which is the inverse scaled by the determinant;
   * mapPoints divides by z, so that scale cancels.
   */
  public Matrix3x3 adjugate() {
    // cofactor
    final float a00 = m11 * m22 - m12 * m21;
    final float a01 = m12 * m20 - m10 * m22;
    final float a02 = m10 * m21 - m11 * m20;
    final float a10 = m02 * m21 - m01 * m22;
    final float a11 = m00 * m22 - m02 * m20;
    final float a12 = m01 * m20 - m00 * m21;
    final float a20 = m01 * m12 - m02 * m11;
    final float a21 = m02 * m10 - m00 * m12;
    final float a22 = m00 * m11 - m01 * m10;

    return new Matrix3x3(a00, a01, a02,
            a10, a11, a12,
            a20, a21, a22);
  }

  /**
   * Mapping with the result is the same as mapping with other first and then with this.
   */
  public Matrix3x3 multiply(Matrix3x3 other) {
    final float a00 = m00 * other.m00 + m10 * other.m01 + m20 * other.m02;
    final float a10 = m00 * other.m10 + m10 * other.m11 + m20 * other.m12;
    final float a20 = m00 * other.m20 + m10 * other.m21 + m20 * other.m22;
    final float a01 = m01 * other.m00 + m11 * other.m01 + m21 * other.m02;
    final float a11 = m01 * other.m10 + m11 * other.m11 + m21 * other.m12;
    final float a21 = m01 * other.m20 + m11 * other.m21 + m21 * other.m22;
    final float a02 = m02 * other.m00 + m12 * other.m01 + m22 * other.m02;
    final float a12 = m02 * other.m10 + m12 * other.m11 + m22 * other.m12;
    final float a22 = m02 * other.m20 + m12 * other.m21 + m22 * other.m22;
    return new Matrix3x3(a00, a10, a20,
            a01, a11, a21,
            a02, a12, a22);
  }

  public void mapPoints(float[] points) {
    final float m00 = this.m00, m01 = this.m01, m02 = this.m02;
    final float m10 = this.m10, m11 = this.m11, m12 = this.m12;
    final float m20 = this.m20, m21 = this.m21, m22 = this.m22;

    // Points are x, y pairs overwritten in place; an odd trailing value is left untouched, and a z
    // of zero divides to infinity or NaN.
    for (int i = 0, len = points.length - 1; i < len; i += 2) {
      final float x = points[i], y = points[i + 1];
      final float z = x * m02 + y * m12 + m22;
      points[i] = (x * m00 + y * m10 + m20) / z;
      points[i + 1] = (x * m01 + y * m11 + m21) / z;
    }
  }
}

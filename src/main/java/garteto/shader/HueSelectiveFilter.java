/*
 * Grays every pixel whose hue falls outside a band around a selected hue, and leaves pixels inside
 * the band in color. Both shader variants convert each texel from sRGB through XYZ and CIE Lab to
 * an LCH hue in degrees. When mode is 1, they replace the texel by its channel average unless that
 * hue lies between minHue and maxHue. The band center comes from selectedHue and the widths come
 * from the two range fields, which the range setters turn into the minHue and maxHue uniforms.
 * After a draw, onPostDraw can read one pixel at the pick point, make its hue the new center and
 * push the bounds again.
 */
package garteto.shader;

import android.graphics.Color;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.util.Log;

import com.renlenex.camera2.gl.GlFilter;
import com.renlenex.camera2.view.ColorSplashForegroundView;
import com.socialin.android.photo.imgop.ImageOpCommon;

import java.nio.ByteBuffer;

public final class HueSelectiveFilter extends GlFilter
{
  /**
   * Uniform locations for minHue, maxHue and mode. Both init methods write these same fields, so
   * they hold the locations from whichever program was initialized last.
   */
  private int minHueLocation;
  private int maxHueLocation;
  private int modeLocation;
  /**
   * Band center in degrees; with the default ranges of 30 the band runs from 210 to 270.
   */
  private float selectedHue = 240.0F;
  private float lowerHueRange = 30.0F;
  private float upperHueRange = 30.0F;
  private int selectedColor = Color.BLUE;
  private int mode = 0;
  /**
   * Volatile so that a request set from another thread is seen by the next onPostDraw. It is
   * cleared only when onPostDraw takes the request, so one set during a draw waits for the next.
   */
  public volatile boolean pickPending = false;
  /**
   * Frame size recorded by setSize and used to clamp the pick point into the readable area.
   */
  public int frameWidth = 0;
  public int frameHeight = 0;
  /**
   * Pick position converted to GL window coordinates, kept between picks.
   */
  private int pixelX;
  private int pixelY;

  @Override
  public final String getFragmentShaderOes()
  {
    // Builds the program for OES textures. It linearizes each sRGB channel, converts to XYZ with a
    // 95.047/100/108.883 white reference, then to Lab, and takes atan(b, a) in degrees as the hue.
    // A hue of zero or below is mapped to 360 minus its magnitude, so exactly 0 comes out as 360.
    // When minHue exceeds maxHue the band wraps past 360, so a pixel keeps its color if its hue is
    // at least minHue or at most maxHue; otherwise the hue must lie between both.
    return "#extension GL_OES_EGL_image_external : require\nprecision highp float;varying vec2 textureCoordinate;uniform samplerExternalOES inputImageTexture;\n" + "uniform float minHue;\n" + "uniform float maxHue;\n" + "uniform int mode;\n" + "float changecolor(float color)\n" + "{\n" + "float resturnColor;\n" + "if(color>0.0404500) {\n" + "\tresturnColor =pow((color+0.055000)/1.055000,2.400000);\n" + "}\n" + "else {\n" + "resturnColor=color/12.920000;\n" + "}\n" + "return resturnColor;\n" + "}\n" + "float changeXYZElement(float e)\n" + "{\n" + "if(e > 0.008856) {\n" + "e = pow( e,( 1.000000/3.000000 ));\n" + "}\n" + "else {\n" + "e = ( 7.787000 * e ) + ( 16.000000 / 116.000000 );\n" + "}\n" + "return e;\n" + "}\n" + "vec3 XYZtoLCH(float X,float Y,float Z)\n" + "{\n" + "float ref_X =  95.047000;\n" + "float ref_Y = 100.000000;\n" + "float ref_Z = 108.883000;\n" + "X/=ref_X;\n" + "Y/=ref_Y;\n" + "Z/=ref_Z;\n" + "X = changeXYZElement(X);\n" + "Y = changeXYZElement(Y);\n" + "Z = changeXYZElement(Z);\n" + "float CIE_L = ( 116.000000 * Y ) - 16.000000;\n" + "float CIE_A = 500.000000 * ( X - Y );\n" + "float CIE_B = 200.000000 * ( Y - Z );\n" + "float H = atan( CIE_B,CIE_A );\n" + "if(H > 0.000000) {\n" + "H = degrees(H);\n" + "}\n" + "else {\n" + "H=360.000000 - degrees(abs(H));\n" + "}\n" + "float C = sqrt(pow(CIE_A,2.000000)+pow(CIE_B,2.000000));\n" + "vec3 LCH = vec3(CIE_L,C,H);\n" + "return LCH;\n" + "}\n" + "vec3 RGBtoLCH(float red,float green,float blue)\n" + "{\n" + "red=changecolor(red);\n" + "green=changecolor(green);\n" + "blue=changecolor(blue);\n" + "red*=100.000000;\n" + "green*=100.000000;\n" + " blue*=100.000000;\n" + "float X = red * 0.412400 + green * 0.357600 + blue * 0.180500;\n" + "float Y = red * 0.212600 + green * 0.715200 + blue * 0.072200;\n" + "float Z = red * 0.019300 + green * 0.119200 + blue * 0.950500;\n" + "vec3 LCH = XYZtoLCH(X,Y,Z);\n" + "return LCH;\n" + "}\n" + "void main() {\n" + "vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" + "vec3 LCH = RGBtoLCH(color.r,color.g,color.b);\n" + "if(mode == 1) {" + "if(minHue>maxHue) {\n" + "if(!(LCH.z>=minHue || LCH.z<=maxHue)) {\n" + "float sum = (color.r+color.g+color.b)/3.000000;\n" + "color = vec4(sum,sum,sum,color.a);\n" + "}\n" + "}\n" + "else { \n" + "if(!(LCH.z>=minHue && LCH.z<=maxHue)) {\n" + "float sum = (color.r+color.g+color.b)/3.000000;\n" + "color = vec4(sum,sum,sum,color.a);\n" + "}\n" + "}\n" + "}" + "gl_FragColor = color;\n" + "}\n";
  }

  @Override
  public final String getFragmentShader2D()
  {
    // Same shader as the OES variant, except that inputImageTexture is a regular sampler2D.
    return "#extension GL_OES_EGL_image_external : require\nprecision highp float;varying vec2 textureCoordinate;uniform sampler2D inputImageTexture;\n" + "uniform float minHue;\n" + "uniform float maxHue;\n" + "uniform int mode;\n" + "float changecolor(float color)\n" + "{\n" + "float resturnColor;\n" + "if(color>0.0404500) {\n" + "\tresturnColor =pow((color+0.055000)/1.055000,2.400000);\n" + "}\n" + "else {\n" + "resturnColor=color/12.920000;\n" + "}\n" + "return resturnColor;\n" + "}\n" + "float changeXYZElement(float e)\n" + "{\n" + "if(e > 0.008856) {\n" + "e = pow( e,( 1.000000/3.000000 ));\n" + "}\n" + "else {\n" + "e = ( 7.787000 * e ) + ( 16.000000 / 116.000000 );\n" + "}\n" + "return e;\n" + "}\n" + "vec3 XYZtoLCH(float X,float Y,float Z)\n" + "{\n" + "float ref_X =  95.047000;\n" + "float ref_Y = 100.000000;\n" + "float ref_Z = 108.883000;\n" + "X/=ref_X;\n" + "Y/=ref_Y;\n" + "Z/=ref_Z;\n" + "X = changeXYZElement(X);\n" + "Y = changeXYZElement(Y);\n" + "Z = changeXYZElement(Z);\n" + "float CIE_L = ( 116.000000 * Y ) - 16.000000;\n" + "float CIE_A = 500.000000 * ( X - Y );\n" + "float CIE_B = 200.000000 * ( Y - Z );\n" + "float H = atan( CIE_B,CIE_A );\n" + "if(H > 0.000000) {\n" + "H = degrees(H);\n" + "}\n" + "else {\n" + "H=360.000000 - degrees(abs(H));\n" + "}\n" + "float C = sqrt(pow(CIE_A,2.000000)+pow(CIE_B,2.000000));\n" + "vec3 LCH = vec3(CIE_L,C,H);\n" + "return LCH;\n" + "}\n" + "vec3 RGBtoLCH(float red,float green,float blue)\n" + "{\n" + "red=changecolor(red);\n" + "green=changecolor(green);\n" + "blue=changecolor(blue);\n" + "red*=100.000000;\n" + "green*=100.000000;\n" + " blue*=100.000000;\n" + "float X = red * 0.412400 + green * 0.357600 + blue * 0.180500;\n" + "float Y = red * 0.212600 + green * 0.715200 + blue * 0.072200;\n" + "float Z = red * 0.019300 + green * 0.119200 + blue * 0.950500;\n" + "vec3 LCH = XYZtoLCH(X,Y,Z);\n" + "return LCH;\n" + "}\n" + "void main() {\n" + "vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" + "vec3 LCH = RGBtoLCH(color.r,color.g,color.b);\n" + "if(mode == 1) {" + "if(minHue>maxHue) {\n" + "if(!(LCH.z>=minHue || LCH.z<=maxHue)) {\n" + "float sum = (color.r+color.g+color.b)/3.000000;\n" + "color = vec4(sum,sum,sum,color.a);\n" + "}\n" + "}\n" + "else { \n" + "if(!(LCH.z>=minHue && LCH.z<=maxHue)) {\n" + "float sum = (color.r+color.g+color.b)/3.000000;\n" + "color = vec4(sum,sum,sum,color.a);\n" + "}\n" + "}\n" + "}" + "gl_FragColor = color;\n" + "}\n";
  }

  @Override
  public final void setSize(int width, int height)
  {
    super.setSize(width, height);
    // Kept so that onPostDraw clamps picks to the current frame size.
    this.frameWidth = width;
    this.frameHeight = height;
  }

  @Override
  public final void initOesProgram()
  {
    super.initOesProgram();
    this.minHueLocation = GLES20.glGetUniformLocation(this.oesProgram, "minHue");
    this.maxHueLocation = GLES20.glGetUniformLocation(this.oesProgram, "maxHue");
    this.modeLocation = GLES20.glGetUniformLocation(this.oesProgram, "mode");
  }

  @Override
  public final void initProgram2D()
  {
    super.initProgram2D();
    this.minHueLocation = GLES20.glGetUniformLocation(this.program2D, "minHue");
    this.maxHueLocation = GLES20.glGetUniformLocation(this.program2D, "maxHue");
    this.modeLocation = GLES20.glGetUniformLocation(this.program2D, "mode");
  }

  @Override
  public final void onInit()
  {
    super.onInit();
    // Pushes the stored settings into the freshly linked program's uniforms. The hue is set first
    // because both range setters derive their bounds from it.
    selectColor(this.selectedColor, this.selectedHue);
    setUpperHueRange(this.upperHueRange);
    setLowerHueRange(this.lowerHueRange);
    setMode(this.mode);
  }

  @Override
  public final void onPostDraw()
  {
    super.onPostDraw();
    if (this.pickPending)
    {
      this.pickPending = false;
      PointF point = ColorSplashForegroundView.getPickPoint();
      this.pixelX = (int)point.x;
      this.pixelY = (int)point.y;
      // Four bytes hold one RGBA pixel; the native buffer is freed right after its pixel is
      // extracted.
      ByteBuffer buffer = ImageOpCommon.allocNativeBuffer(4L);
      if (this.pixelX < 0)
        this.pixelX = 0;
      else if (this.pixelX >= this.frameWidth)
        this.pixelX = (-1 + this.frameWidth);
      // Clamping before the flip keeps the flipped row in 0..frameHeight-1. For example, with
      // frameHeight 1080 a y of 1200 becomes 1079 and then row 0, while a y of 0 becomes row 1079.
      if (this.pixelY < 0)
        this.pixelY = 0;
      else if (this.pixelY >= this.frameHeight)
        this.pixelY = (-1 + this.frameHeight);
      // GL rows are counted from the bottom
      this.pixelY = (-1 + this.frameHeight - this.pixelY);
      // Reads one pixel from whichever framebuffer is bound after the draw.
      GLES20.glReadPixels(this.pixelX, this.pixelY, 1, 1, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
      int pixel = ImageOpCommon.getPixel(buffer, 0);
      ImageOpCommon.freeNativeBuffer(buffer);
      // The channels returned by getPixel are passed in blue, green, red order, both to build the
      // stored color and to compute the hue with RGBTOHCL; that hue becomes the new band center.
      selectColor(Color.argb(Color.alpha(pixel), Color.blue(pixel), Color.green(pixel), Color.red(pixel)), (float)ImageOpCommon.RGBTOHCL(Color.blue(pixel), Color.green(pixel), Color.red(pixel)));
      ColorSplashForegroundView.setSelectedColor(this.selectedColor);
    }
    // The bounds are re-sent after every draw from the stored range fields, so a freshly picked
    // hue moves the band.
    setUpperHueRange(this.upperHueRange);
    setLowerHueRange(this.lowerHueRange);
  }

  /**
   * Only records the color and hue. The uniforms change when a range setter next runs, which
   * onPostDraw does right after each draw.
   */
  private void selectColor(int color, float hue)
  {
    this.selectedColor = color;
    this.selectedHue = hue;
    Log.e("ex85", "selectedColor " + this.selectedColor);
    Log.e("ex85", "selectedColorHue " + hue);
  }

  /**
   * Sends selectedHue minus range as minHue, wrapping once below zero: hue 10 with range 30 gives
   * -20, which is sent as 340.
   */
  public final void setLowerHueRange(float range)
  {
    this.lowerHueRange = range;
    float hue = this.selectedHue - range;
    if (hue < 0.0F)
      hue += 360.0F;
    setUniformFloat(this.minHueLocation, hue);
  }

  /**
   * Sends selectedHue plus range as maxHue, wrapping once above 360. Hue 350 with range 30 gives
   * 380, which is sent as 20, so minHue 320 exceeds maxHue and the shader takes the wrapped test.
   */
  public final void setUpperHueRange(float range)
  {
    this.upperHueRange = range;
    float hue = this.selectedHue + range;
    if (hue > 360.0F)
      hue -= 360.0F;
    setUniformFloat(this.maxHueLocation, hue);
  }

  /**
   * Only mode 1 grays pixels outside the band; any other value leaves the image unchanged.
   */
  public final void setMode(int mode)
  {
    this.mode = mode;
    setUniformInt(this.modeLocation, this.mode);
  }
}

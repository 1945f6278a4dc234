/*
 * Builds a sketch-style fragment shader in two variants, one sampling an OES external texture and
 * one a regular 2D texture, and feeds it its uniforms. Each program-init method looks up the
 * uniform locations in its own program and writes them into the same location fields, so the
 * locations in use are those of whichever init ran last. onInit then pushes fade, lines,
 * brightness and contrast, and setSize pushes both texture sizes and the neighbour step. The four
 * public setters store a value and upload it at once, and the stored value lets onInit reapply it
 * later.
 */
package garteto.shader;

import android.opengl.GLES20;

import com.renlenex.camera2.gl.BaseFilter;

/**
 * Sketch effect: edge lines from a Sobel gradient, posterized luma and a hatching texture,
 * blended with the source by fade, contrast and brightness.
 */
public class SketchFilter2
  extends BaseFilter
{
  /**
   * Uniform locations are filled by initOesProgram or initProgram2D and hold the Java default of 0
   * until one of them runs.
   */
  private int brightnessLocation;
  private int contrastLocation;
  /**
   * Defaults are on the shader's own scales. Contrast and brightness are divided by 50, so 35
   * gives a 0.7 contrast factor and 100 doubles the effect color. Lines is also divided by 50, so
   * 50 leaves the edge gradient unscaled.
   */
  private float contrast = 35.0F;
  private float brightness = 100.0F;
  private float lines = 50.0F;
  private int linesLocation;
  /**
   * fade is the percentage of the source kept in the final mix. At 100 only the input frame shows,
   * at 0 only the sketch shows, and the default 50 mixes them half and half.
   */
  private float fade = 50.0F;
  private int fadeLocation;
  /**
   * Distance in pixels between the center and each Sobel neighbour. Only its declaration writes
   * it, so setSize always sends 1.0.
   */
  private float scaleFactor = 1.0F;
  private int scaleFactorLocation;
  private int textureWidthLocation;
  private int textureHeightLocation;
  private int texture2WidthLocation;
  private int texture2HeightLocation;

  @Override
  public final String getFragmentShaderOes()
  {
    // The sampler here is samplerExternalOES, and getFragmentShader2D holds the same text with
    // sampler2D. Any change to one string must be made in the other. getGray clamps coordinates to
    // the edge pixel and returns the mean of R, G and B on a 0..255 scale. getTextureRGB splits
    // texture2 into four quadrants, half its width by half its height. Gray below 77 reads the
    // (+half,+half) quadrant, 77..128 reads (0,+half), and 128..179 reads (+half,0). All other
    // gray levels read (0,0).
    String shader = "#extension GL_OES_EGL_image_external : require\nprecision highp float;\nvarying vec2 textureCoordinate;\nvarying vec2 textureCoordinate2;\nuniform samplerExternalOES inputImageTexture;\nuniform sampler2D inputImageTexture2;\nuniform float scaleFactor;\nuniform float textureWidth;\nuniform float textureHeight;\n\nuniform float texture2Width;\nuniform float texture2Height;\nuniform float fade;\nuniform float contrast;\nuniform float brightness;\nuniform float lines;\n\nfloat getGray(float x,float y) {\nif(x<0.0){\nx = 0.0;\n} else if(x >= textureWidth){\nx = textureWidth - 1.0;\n}\nif(y<0.0){\ny = 0.0;\n} else if(y >= textureHeight){\ny = textureHeight - 1.0;\n}\nx/=textureWidth;\ny/=textureHeight;\nvec4 vTempColor = texture2D(inputImageTexture, vec2(x,y));\nfloat r = vTempColor.r*255.0;\nfloat g = vTempColor.g*255.0;\nfloat b = vTempColor.b*255.0;\nfloat gray = (r+g+b)/3.0;\nreturn gray;\n}\nfloat saturate_cast(float v){\nif(v<0.0){\nv = 0.0;\n} else {\nif(v>255.0){\nv = 255.0;\n}\n}\nreturn v;\n}\nvec3 RGBtoYUV(vec3 rgb) {\nvec3 yuv = vec3(0.0,0.0,0.0);\nfloat red = rgb.r*255.0;\nfloat green = rgb.g*255.0;\nfloat blue = rgb.b*255.0;\nfloat y = 0.299*red + 0.587*green + 0.114*blue;\nfloat u = (blue-y)*0.565;\nfloat v = (red-y)*0.713;\nyuv.r = y;\nyuv.g = u;\nyuv.b = v;\nreturn yuv;\n}\nvec3 YUVtoRGB(vec3 yuv) {\nvec3 rgb = vec3(0.0,0.0,0.0);\nrgb.r = yuv.x + 1.403*yuv.z;\nrgb.g = yuv.x - 0.344*yuv.y - 0.714*yuv.z;\nrgb.b = yuv.x + 1.770*yuv.y;\nrgb.r/=255.0;\nrgb.g/=255.0;\nrgb.b/=255.0;\nreturn rgb;\n}\nfloat getTextureRGB(float gray, float x, float y, float defaultValue) {\nfloat value = defaultValue;\nfloat halfsize = texture2Width/2.0;\nfloat halfsizeY = texture2Height/2.0;\nfloat textX = x/textureWidth*halfsize;\nfloat textY =  y/textureHeight*halfsizeY;\nbool getPixel = true;\nif (gray < 77.0 ) {\ntextX += halfsize;\ntextY += halfsizeY;\n} else if ((gray >= 77.0  ) && (gray < 128.0) ) {\ntextY += halfsizeY;\n} else if ( (gray >= 128.0 ) && (gray < 179.0) ) {\ntextX += halfsize;\n} else if( gray > 255.0 ) {\ngetPixel = false;\n}\nif(getPixel) {\nif(textX >= texture2Width) {\ntextX = texture2Width-1.0;\n}\nif(textY >= texture2Height) {\ntextY = texture2Height-1.0;\n}\nvec4 color = texture2D(inputImageTexture2, vec2(textX/texture2Width,textY/texture2Height));\nvalue = (color.r+color.g+color.b)/3.0;\n}\nreturn value; \n}";
    // main turns the Sobel sum |dX|+|dY| into an edge weight. The sum is scaled by lines/50,
    // clamped to 0..255, inverted and divided by 255, so flat areas give 1.0 and any sum of 255 or
    // more gives 0, which draws dark lines. setupLuma posterizes luma with a step of 64 as
    // ceil(y/64 - 0.5)*64, so y = 100 gives ceil(1.0625)*64 = 128. The hatch value from texture2
    // then multiplies the posterized color. The fixed weights 112, 66 and 20 over 255 tint the
    // result, so with every other factor at 1 red reaches about 0.44, before initLastParams
    // applies contrast, brightness and fade.
    String shader2 = "float setupLuma(float y, float howmuch) {\ny = y/ howmuch;\ny -= 0.5;\ny = ceil(y);\ny *= howmuch;\nsaturate_cast(y);\nreturn y;\n}\nvec4 initLastParams(vec4 srcColor, vec4 effectColor) {\neffectColor.r-=0.5;\neffectColor.g-=0.5;\neffectColor.b-=0.5;\neffectColor *= (contrast/50.0);\neffectColor.r+=0.5;\neffectColor.g+=0.5;\neffectColor.b+=0.5;\neffectColor *= (brightness/50.0);\neffectColor.r = clamp(effectColor.r,0.0,1.0);\neffectColor.g = clamp(effectColor.g,0.0,1.0);\neffectColor.b = clamp(effectColor.b,0.0,1.0);\nvec4 destColor = (fade * srcColor + (100.0-fade) * effectColor) / 100.0;\nreturn destColor;\n}\nvoid main() {\nvec4 vColor = texture2D(inputImageTexture, textureCoordinate);\nfloat fXIndex = textureCoordinate.x*textureWidth;\nfloat fYIndex = textureCoordinate.y*textureHeight;\nfloat tl = getGray(fXIndex-scaleFactor,fYIndex-scaleFactor);\nfloat l =   getGray(fXIndex-scaleFactor,fYIndex);\nfloat bl =  getGray(fXIndex-scaleFactor,fYIndex+scaleFactor);\nfloat t =   getGray(fXIndex,fYIndex-scaleFactor);\nfloat b =  getGray(fXIndex,fYIndex+scaleFactor);\nfloat tr =  getGray(fXIndex+scaleFactor,fYIndex-scaleFactor);\nfloat r =   getGray(fXIndex+scaleFactor,fYIndex);\nfloat br =  getGray(fXIndex+scaleFactor,fYIndex+scaleFactor);\nfloat dX = -tl - 2.0*l - bl + tr + 2.0*r + br;\nfloat dY = -tl - 2.0*t - tr + bl + 2.0*b + br;\nfloat grad = abs(dX) + abs(dY);\ngrad *= lines/50.0;\ngrad = saturate_cast(grad);\ngrad = 255.0-grad;\ngrad/=255.0;\nvec3 yuv = RGBtoYUV(vColor.rgb);\nyuv.x = setupLuma(yuv.x,64.0);\nvec3 rgb = YUVtoRGB(yuv);\nfloat gray = (vColor.r+vColor.g+vColor.b)/3.0;\ngray *= 255.0;\nfloat over = getTextureRGB(gray,fXIndex,fYIndex,gray/255.0);\nfloat red = grad*rgb.r*over*112.0/255.0;\nfloat green = grad*rgb.g*over*66.0/255.0;\nfloat blue = grad*rgb.b*over*20.0/255.0;\nif(red < 0.0) {\nred = 0.0;\n} else if(red > 1.0) {\nred = 1.0;\n}\nif(green < 0.0) {\ngreen = 0.0;\n} else if(green > 1.0) {\ngreen = 1.0;\n}\nif(blue < 0.0) {\nblue = 0.0;\n} else if(blue > 1.0) {\nblue = 1.0;\n}\nvec4 effectColor = vec4(red, green, blue, vColor.a);\ngl_FragColor = initLastParams(vColor,effectColor);\n}\n";
    // The two halves are joined with no separator. The first ends with getTextureRGB's closing
    // brace, so the joined text stays well-formed GLSL.
    return shader + shader2;
  }

  /**
   * Source for the 2D program. initProgram2D looks up the same nine uniform names in it, so a
   * uniform renamed in this text must also be renamed there and in initOesProgram.
   */
  @Override
  public final String getFragmentShader2D() {
    String shader = "#extension GL_OES_EGL_image_external : require\nprecision highp float;\nvarying vec2 textureCoordinate;\nvarying vec2 textureCoordinate2;\nuniform sampler2D inputImageTexture;\nuniform sampler2D inputImageTexture2;\nuniform float scaleFactor;\nuniform float textureWidth;\nuniform float textureHeight;\n\nuniform float texture2Width;\nuniform float texture2Height;\nuniform float fade;\nuniform float contrast;\nuniform float brightness;\nuniform float lines;\n\nfloat getGray(float x,float y) {\nif(x<0.0){\nx = 0.0;\n} else if(x >= textureWidth){\nx = textureWidth - 1.0;\n}\nif(y<0.0){\ny = 0.0;\n} else if(y >= textureHeight){\ny = textureHeight - 1.0;\n}\nx/=textureWidth;\ny/=textureHeight;\nvec4 vTempColor = texture2D(inputImageTexture, vec2(x,y));\nfloat r = vTempColor.r*255.0;\nfloat g = vTempColor.g*255.0;\nfloat b = vTempColor.b*255.0;\nfloat gray = (r+g+b)/3.0;\nreturn gray;\n}\nfloat saturate_cast(float v){\nif(v<0.0){\nv = 0.0;\n} else {\nif(v>255.0){\nv = 255.0;\n}\n}\nreturn v;\n}\nvec3 RGBtoYUV(vec3 rgb) {\nvec3 yuv = vec3(0.0,0.0,0.0);\nfloat red = rgb.r*255.0;\nfloat green = rgb.g*255.0;\nfloat blue = rgb.b*255.0;\nfloat y = 0.299*red + 0.587*green + 0.114*blue;\nfloat u = (blue-y)*0.565;\nfloat v = (red-y)*0.713;\nyuv.r = y;\nyuv.g = u;\nyuv.b = v;\nreturn yuv;\n}\nvec3 YUVtoRGB(vec3 yuv) {\nvec3 rgb = vec3(0.0,0.0,0.0);\nrgb.r = yuv.x + 1.403*yuv.z;\nrgb.g = yuv.x - 0.344*yuv.y - 0.714*yuv.z;\nrgb.b = yuv.x + 1.770*yuv.y;\nrgb.r/=255.0;\nrgb.g/=255.0;\nrgb.b/=255.0;\nreturn rgb;\n}\nfloat getTextureRGB(float gray, float x, float y, float defaultValue) {\nfloat value = defaultValue;\nfloat halfsize = texture2Width/2.0;\nfloat halfsizeY = texture2Height/2.0;\nfloat textX = x/textureWidth*halfsize;\nfloat textY =  y/textureHeight*halfsizeY;\nbool getPixel = true;\nif (gray < 77.0 ) {\ntextX += halfsize;\ntextY += halfsizeY;\n} else if ((gray >= 77.0  ) && (gray < 128.0) ) {\ntextY += halfsizeY;\n} else if ( (gray >= 128.0 ) && (gray < 179.0) ) {\ntextX += halfsize;\n} else if( gray > 255.0 ) {\ngetPixel = false;\n}\nif(getPixel) {\nif(textX >= texture2Width) {\ntextX = texture2Width-1.0;\n}\nif(textY >= texture2Height) {\ntextY = texture2Height-1.0;\n}\nvec4 color = texture2D(inputImageTexture2, vec2(textX/texture2Width,textY/texture2Height));\nvalue = (color.r+color.g+color.b)/3.0;\n}\nreturn value; \n}";
    String shader2 = "float setupLuma(float y, float howmuch) {\ny = y/ howmuch;\ny -= 0.5;\ny = ceil(y);\ny *= howmuch;\nsaturate_cast(y);\nreturn y;\n}\nvec4 initLastParams(vec4 srcColor, vec4 effectColor) {\neffectColor.r-=0.5;\neffectColor.g-=0.5;\neffectColor.b-=0.5;\neffectColor *= (contrast/50.0);\neffectColor.r+=0.5;\neffectColor.g+=0.5;\neffectColor.b+=0.5;\neffectColor *= (brightness/50.0);\neffectColor.r = clamp(effectColor.r,0.0,1.0);\neffectColor.g = clamp(effectColor.g,0.0,1.0);\neffectColor.b = clamp(effectColor.b,0.0,1.0);\nvec4 destColor = (fade * srcColor + (100.0-fade) * effectColor) / 100.0;\nreturn destColor;\n}\nvoid main() {\nvec4 vColor = texture2D(inputImageTexture, textureCoordinate);\nfloat fXIndex = textureCoordinate.x*textureWidth;\nfloat fYIndex = textureCoordinate.y*textureHeight;\nfloat tl = getGray(fXIndex-scaleFactor,fYIndex-scaleFactor);\nfloat l =   getGray(fXIndex-scaleFactor,fYIndex);\nfloat bl =  getGray(fXIndex-scaleFactor,fYIndex+scaleFactor);\nfloat t =   getGray(fXIndex,fYIndex-scaleFactor);\nfloat b =  getGray(fXIndex,fYIndex+scaleFactor);\nfloat tr =  getGray(fXIndex+scaleFactor,fYIndex-scaleFactor);\nfloat r =   getGray(fXIndex+scaleFactor,fYIndex);\nfloat br =  getGray(fXIndex+scaleFactor,fYIndex+scaleFactor);\nfloat dX = -tl - 2.0*l - bl + tr + 2.0*r + br;\nfloat dY = -tl - 2.0*t - tr + bl + 2.0*b + br;\nfloat grad = abs(dX) + abs(dY);\ngrad *= lines/50.0;\ngrad = saturate_cast(grad);\ngrad = 255.0-grad;\ngrad/=255.0;\nvec3 yuv = RGBtoYUV(vColor.rgb);\nyuv.x = setupLuma(yuv.x,64.0);\nvec3 rgb = YUVtoRGB(yuv);\nfloat gray = (vColor.r+vColor.g+vColor.b)/3.0;\ngray *= 255.0;\nfloat over = getTextureRGB(gray,fXIndex,fYIndex,gray/255.0);\nfloat red = grad*rgb.r*over*112.0/255.0;\nfloat green = grad*rgb.g*over*66.0/255.0;\nfloat blue = grad*rgb.b*over*20.0/255.0;\nif(red < 0.0) {\nred = 0.0;\n} else if(red > 1.0) {\nred = 1.0;\n}\nif(green < 0.0) {\ngreen = 0.0;\n} else if(green > 1.0) {\ngreen = 1.0;\n}\nif(blue < 0.0) {\nblue = 0.0;\n} else if(blue > 1.0) {\nblue = 1.0;\n}\nvec4 effectColor = vec4(red, green, blue, vColor.a);\ngl_FragColor = initLastParams(vColor,effectColor);\n}\n";
    return shader + shader2;
  }
  
  @Override
  public final void initOesProgram() {
    // The superclass init runs before the lookups below, which read oesProgram.
    super.initOesProgram();
    // These writes replace any locations stored by initProgram2D, because both methods share the
    // same fields.
    fadeLocation = GLES20.glGetUniformLocation(oesProgram, "fade");
    linesLocation = GLES20.glGetUniformLocation(oesProgram, "lines");
    brightnessLocation = GLES20.glGetUniformLocation(oesProgram, "brightness");
    contrastLocation = GLES20.glGetUniformLocation(oesProgram, "contrast");
    textureWidthLocation = GLES20.glGetUniformLocation(oesProgram, "textureWidth");
    textureHeightLocation = GLES20.glGetUniformLocation(oesProgram, "textureHeight");
    scaleFactorLocation = GLES20.glGetUniformLocation(oesProgram, "scaleFactor");
    texture2WidthLocation = GLES20.glGetUniformLocation(oesProgram, "texture2Width");
    texture2HeightLocation = GLES20.glGetUniformLocation(oesProgram, "texture2Height");
  }
  
  @Override
  public final void initProgram2D() {
    super.initProgram2D();
    // These writes replace any locations stored by initOesProgram, because both methods share the
    // same fields.
    fadeLocation = GLES20.glGetUniformLocation(program2D, "fade");
    linesLocation = GLES20.glGetUniformLocation(program2D, "lines");
    brightnessLocation = GLES20.glGetUniformLocation(program2D, "brightness");
    contrastLocation = GLES20.glGetUniformLocation(program2D, "contrast");
    textureWidthLocation = GLES20.glGetUniformLocation(program2D, "textureWidth");
    textureHeightLocation = GLES20.glGetUniformLocation(program2D, "textureHeight");
    scaleFactorLocation = GLES20.glGetUniformLocation(program2D, "scaleFactor");
    texture2WidthLocation = GLES20.glGetUniformLocation(program2D, "texture2Width");
    texture2HeightLocation = GLES20.glGetUniformLocation(program2D, "texture2Height");
  }
  
  @Override
  public final void onInit() {
    // Runs after super.onInit and re-sends the current fade, lines, brightness and contrast, so
    // that values set earlier, or the field defaults, reach the program. Texture sizes and
    // scaleFactor are not sent here; they wait for setSize.
    super.onInit();
    setFade(fade);
    setLines(lines);
    setBrightness(brightness);
    setContrast(contrast);
  }
  
  @Override
  public final void setSize(int width, int height) {
    super.setSize(width, height);
    // The shader multiplies texture coordinates by these sizes to get pixel positions. For
    // example, coordinate 0.5 on a frame 1280 pixels wide gives x = 640, with the Sobel neighbours
    // at 639 and 641.
    setUniformFloat(textureWidthLocation, width);
    setUniformFloat(textureHeightLocation, height);
    setUniformFloat(scaleFactorLocation, scaleFactor);
    // The texture2 size is read from the inherited bitmap, so bitmap must be non-null here or
    // getWidth throws. getTextureRGB halves these values to size its quadrants, so a 512x512
    // bitmap gives 256-pixel quadrants.
    setUniformFloat(texture2WidthLocation, bitmap.getWidth());
    setUniformFloat(texture2HeightLocation, bitmap.getHeight());
  }
  
  /**
   * The shader uses fade as a percentage in its final mix. Nothing here clamps it to 0..100, and
   * the shader clamps only the effect color before mixing.
   */
  public final void setFade(float fade) {
    this.fade = fade;
    setUniformFloat(fadeLocation, this.fade);
  }
  
  /**
   * lines scales the gradient by lines/50 before clamping. At 100, an edge sum of 150 becomes 300
   * and is clamped to 255, giving a fully dark line. At 0 the gradient is zero, the edge weight
   * stays 1 and no lines are drawn.
   */
  public final void setLines(float lines) {
    this.lines = lines;
    setUniformFloat(linesLocation, this.lines);
  }
  
  /**
   * brightness multiplies the contrast-adjusted effect color by brightness/50 before it is clamped
   * to 0..1, so 50 leaves it unchanged.
   */
  public final void setBrightness(float brightness) {
    this.brightness = brightness;
    setUniformFloat(brightnessLocation, this.brightness);
  }
  
  /**
   * contrast scales each effect channel's distance from 0.5 by contrast/50. With the default 35, a
   * channel of 0.3 becomes 0.5 - 0.2*0.7 = 0.36 before brightness is applied.
   */
  public final void setContrast(float contrast) {
    this.contrast = contrast;
    setUniformFloat(contrastLocation, this.contrast);
  }
}

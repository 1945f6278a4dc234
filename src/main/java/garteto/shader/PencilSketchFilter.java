/*
 * Renders a pencil-sketch look. Each pixel's luma is rescaled by a brightness setting, posterized
 * to steps of 48 and multiplied by an edge factor from a 3x3 Sobel filter on neighboring grays,
 * then blended back with the original by fade. The Java side only keeps the three settings and the
 * texture size in fields and forwards them as uniforms. setSize supplies the pixel dimensions that
 * the shader needs to step between neighboring texels. Either init method fetches the uniform
 * locations, and onInit pushes the stored settings once the program exists.
 */
package garteto.shader;

import android.opengl.GLES20;

import com.renlenex.camera2.gl.GlFilter;

public final class PencilSketchFilter extends GlFilter
{
  /**
   * Percentage of the original image in the output: 0 shows only the effect and 100 only the
   * source.
   */
  private float fade = 0.0F;
  /**
   * Edge strength, clamped in the shader to 1..99; higher values push pixels with mid-range
   * gradients closer to black.
   */
  private float lines = 80.0F;
  /**
   * Brightness centered on 50. A value of 50 leaves luma unchanged, values above 50 lift dark
   * tones toward white, and values below 50 scale luma down.
   */
  private float brightness = 80.0F;
  /**
   * Distance in pixels from a pixel to each Sobel neighbor; it is sent only from setSize.
   */
  private float scaleFactor = 1.0F;
  /**
   * Uniform locations. Both init methods write these fields, so they hold the locations of
   * whichever program was initialized last.
   */
  private int fadeLocation;
  private int linesLocation;
  private int brightnessLocation;
  private int textureWidthLocation;
  private int textureHeightLocation;
  private int scaleFactorLocation;

  @Override
  public final String getFragmentShaderOes()
  {
    return "#extension GL_OES_EGL_image_external : require\nprecision highp float;\nvarying vec2 textureCoordinate;\nuniform samplerExternalOES inputImageTexture;\nuniform float scaleFactor;\nuniform float textureSize;\nuniform float textureWidth;\nuniform float textureHeight;\n\nuniform float fade;\nuniform float lines;\nuniform float brightness;\n\nfloat getGray(float x,float y){\nif(x<0.0){\nx = 0.0;\n} else if(x>=textureWidth){\nx = textureWidth - 1.0;\n}\nif(y<0.0){\ny = 0.0;\n} else if(y>=textureHeight){\n   y = textureHeight - 1.0;\n}\nx/=textureWidth;\ny/=textureHeight;\nvec4 vTempColor = texture2D(inputImageTexture, vec2(x,y));\nfloat r = vTempColor.r*255.0;\nfloat g = vTempColor.g*255.0;\nfloat b = vTempColor.b*255.0;\nfloat gray = (r+g+b)/3.0;\nreturn gray;\n}\nfloat saturate_cast(float v){\nif(v<0.0){\nv = 0.0;\n} else{\nif(v>255.0){\nv = 255.0;\n}\n}\nreturn v;\n}\nvec3 RGBtoYUV(vec3 rgb){\nvec3 yuv = vec3(0.0,0.0,0.0);\nfloat red = rgb.r*255.0;\nfloat green = rgb.g*255.0;\nfloat blue = rgb.b*255.0;\nfloat y = 0.299*red + 0.587*green + 0.114*blue;\nfloat u = (blue-y)*0.565;\nfloat v = (red-y)*0.713;\nyuv.r = y;\nyuv.g = u;\nyuv.b = v;\nreturn yuv;\n}\nvec3 YUVtoRGB(vec3 yuv){\nvec3 rgb = vec3(0.0,0.0,0.0);\nrgb.r = yuv.x + 1.403*yuv.z;\nrgb.g = yuv.x - 0.344*yuv.y - 0.714*yuv.z;\nrgb.b = yuv.x + 1.770*yuv.y;\nrgb.r/=255.0;\nrgb.g/=255.0;\nrgb.b/=255.0;\nreturn rgb;\n}\nfloat setupLuma(float y,float howmuch){\ny = y/ howmuch;\ny += 0.5;\ny = floor(y);\ny *= howmuch;\nreturn y;\n}\n\nvoid main() {\nvec4 vColor = texture2D(inputImageTexture, textureCoordinate);\nfloat satLines = lines;\nif(satLines<1.0){\nsatLines = 1.0;\n}else if(satLines>99.0){\nsatLines = 99.0;\n}float lk = 100.0 / (100.0 - satLines);float lb = 255.0 * satLines / (satLines - 100.0);\nfloat bb = 0.0;\nfloat bk = 0.0;\nif (brightness >= 50.0) {\nbb = 128.0 * (brightness - 50.0) / 50.0;\nbk = (255.0 - bb) / 255.0;\n}else {bk = (255.0 + 128.0 * (brightness - 50.0) / 50.0) / 255.0;\n}float fXIndex = textureCoordinate.x*textureWidth;\nfloat fYIndex = textureCoordinate.y*textureHeight;\nvec3 yuv = RGBtoYUV(vColor.rgb);\nyuv.x = bk * yuv.x + bb;\nfloat y = setupLuma(yuv.x,48.0);\nyuv.x = y;\nvec3 rgb = YUVtoRGB(yuv);\nfloat tl = getGray(fXIndex-scaleFactor, fYIndex-scaleFactor);\nfloat l =   getGray(fXIndex-scaleFactor, fYIndex);\nfloat bl =  getGray(fXIndex-scaleFactor, fYIndex+scaleFactor);\nfloat t =   getGray(fXIndex, fYIndex-scaleFactor);\nfloat b =  getGray(fXIndex, fYIndex+scaleFactor);\nfloat tr =  getGray(fXIndex + scaleFactor, fYIndex - scaleFactor);\nfloat r =   getGray(fXIndex + scaleFactor, fYIndex);\nfloat br =  getGray(fXIndex + scaleFactor, fYIndex + scaleFactor);\nfloat dX = -tl - 2.0*l - bl + tr + 2.0*r + br;\nfloat dY = -tl - 2.0*t - tr + bl + 2.0*b + br;\nfloat grad = sqrt(abs(dX*dX) + abs(dY*dY));\nif(grad<0.0){grad = 0.0;\n}else if(grad>255.0){\ngrad = 255.0;\n}\ngrad = 255.0 - grad/5.66;\nfloat sobel = lk * grad + lb;\nsobel/=255.0;\nrgb.r*=sobel;\nrgb.g*=sobel;\nrgb.b*=sobel;\nvec4 effectColor = vec4(rgb,vColor.a);\nvec4 destColor = (fade*vColor+(100.0-fade)*effectColor)/100.0;\nif(destColor.r<0.0){\ndestColor.r = 0.0;\n}else if(destColor.r>1.0){\ndestColor.r = 1.0;\n}if(destColor.g<0.0){destColor.g = 0.0;\n}else if(destColor.g>1.0){\ndestColor.g = 1.0;\n}if(destColor.b<0.0){destColor.b = 0.0;\n}else if(destColor.b>1.0){\ndestColor.b = 1.0;\n}gl_FragColor = destColor;\n}";
  }

  @Override
  public final String getFragmentShader2D()
  {
    // Same shader as the OES variant, but it samples a regular sampler2D.
    return "#extension GL_OES_EGL_image_external : require\nprecision highp float;\nvarying vec2 textureCoordinate;\nuniform sampler2D inputImageTexture;\nuniform float scaleFactor;\nuniform float textureSize;\nuniform float textureWidth;\nuniform float textureHeight;\n\nuniform float fade;\nuniform float lines;\nuniform float brightness;\n\nfloat getGray(float x,float y){\nif(x<0.0){\nx = 0.0;\n} else if(x>=textureWidth){\nx = textureWidth - 1.0;\n}\nif(y<0.0){\ny = 0.0;\n} else if(y>=textureHeight){\n   y = textureHeight - 1.0;\n}\nx/=textureWidth;\ny/=textureHeight;\nvec4 vTempColor = texture2D(inputImageTexture, vec2(x,y));\nfloat r = vTempColor.r*255.0;\nfloat g = vTempColor.g*255.0;\nfloat b = vTempColor.b*255.0;\nfloat gray = (r+g+b)/3.0;\nreturn gray;\n}\nfloat saturate_cast(float v){\nif(v<0.0){\nv = 0.0;\n} else{\nif(v>255.0){\nv = 255.0;\n}\n}\nreturn v;\n}\nvec3 RGBtoYUV(vec3 rgb){\nvec3 yuv = vec3(0.0,0.0,0.0);\nfloat red = rgb.r*255.0;\nfloat green = rgb.g*255.0;\nfloat blue = rgb.b*255.0;\nfloat y = 0.299*red + 0.587*green + 0.114*blue;\nfloat u = (blue-y)*0.565;\nfloat v = (red-y)*0.713;\nyuv.r = y;\nyuv.g = u;\nyuv.b = v;\nreturn yuv;\n}\nvec3 YUVtoRGB(vec3 yuv){\nvec3 rgb = vec3(0.0,0.0,0.0);\nrgb.r = yuv.x + 1.403*yuv.z;\nrgb.g = yuv.x - 0.344*yuv.y - 0.714*yuv.z;\nrgb.b = yuv.x + 1.770*yuv.y;\nrgb.r/=255.0;\nrgb.g/=255.0;\nrgb.b/=255.0;\nreturn rgb;\n}\nfloat setupLuma(float y,float howmuch){\ny = y/ howmuch;\ny += 0.5;\ny = floor(y);\ny *= howmuch;\nreturn y;\n}\n\nvoid main() {\nvec4 vColor = texture2D(inputImageTexture, textureCoordinate);\nfloat satLines = lines;\nif(satLines<1.0){\nsatLines = 1.0;\n}else if(satLines>99.0){\nsatLines = 99.0;\n}float lk = 100.0 / (100.0 - satLines);float lb = 255.0 * satLines / (satLines - 100.0);\nfloat bb = 0.0;\nfloat bk = 0.0;\nif (brightness >= 50.0) {\nbb = 128.0 * (brightness - 50.0) / 50.0;\nbk = (255.0 - bb) / 255.0;\n}else {bk = (255.0 + 128.0 * (brightness - 50.0) / 50.0) / 255.0;\n}float fXIndex = textureCoordinate.x*textureWidth;\nfloat fYIndex = textureCoordinate.y*textureHeight;\nvec3 yuv = RGBtoYUV(vColor.rgb);\nyuv.x = bk * yuv.x + bb;\nfloat y = setupLuma(yuv.x,48.0);\nyuv.x = y;\nvec3 rgb = YUVtoRGB(yuv);\nfloat tl = getGray(fXIndex-scaleFactor, fYIndex-scaleFactor);\nfloat l =   getGray(fXIndex-scaleFactor, fYIndex);\nfloat bl =  getGray(fXIndex-scaleFactor, fYIndex+scaleFactor);\nfloat t =   getGray(fXIndex, fYIndex-scaleFactor);\nfloat b =  getGray(fXIndex, fYIndex+scaleFactor);\nfloat tr =  getGray(fXIndex + scaleFactor, fYIndex - scaleFactor);\nfloat r =   getGray(fXIndex + scaleFactor, fYIndex);\nfloat br =  getGray(fXIndex + scaleFactor, fYIndex + scaleFactor);\nfloat dX = -tl - 2.0*l - bl + tr + 2.0*r + br;\nfloat dY = -tl - 2.0*t - tr + bl + 2.0*b + br;\nfloat grad = sqrt(abs(dX*dX) + abs(dY*dY));\nif(grad<0.0){grad = 0.0;\n}else if(grad>255.0){\ngrad = 255.0;\n}\ngrad = 255.0 - grad/5.66;\nfloat sobel = lk * grad + lb;\nsobel/=255.0;\nrgb.r*=sobel;\nrgb.g*=sobel;\nrgb.b*=sobel;\nvec4 effectColor = vec4(rgb,vColor.a);\nvec4 destColor = (fade*vColor+(100.0-fade)*effectColor)/100.0;\nif(destColor.r<0.0){\ndestColor.r = 0.0;\n}else if(destColor.r>1.0){\ndestColor.r = 1.0;\n}if(destColor.g<0.0){destColor.g = 0.0;\n}else if(destColor.g>1.0){\ndestColor.g = 1.0;\n}if(destColor.b<0.0){destColor.b = 0.0;\n}else if(destColor.b>1.0){\ndestColor.b = 1.0;\n}gl_FragColor = destColor;\n}";
  }

  @Override
  public final void setSize(int width, int height)
  {
    super.setSize(width, height);
    // Both sizes go in as pixel counts so the shader can turn textureCoordinate into pixel indices
    // and step scaleFactor pixels to each neighbor.
    setUniformFloat(this.textureWidthLocation, width);
    setUniformFloat(this.textureHeightLocation, height);
    // scaleFactor is pushed here, not in onInit, so it reaches the program only once setSize has
    // run.
    setUniformFloat(this.scaleFactorLocation, this.scaleFactor);
  }

  @Override
  public final void initOesProgram()
  {
    super.initOesProgram();
    this.fadeLocation = GLES20.glGetUniformLocation(this.oesProgram, "fade");
    this.linesLocation = GLES20.glGetUniformLocation(this.oesProgram, "lines");
    this.brightnessLocation = GLES20.glGetUniformLocation(this.oesProgram, "brightness");
    this.textureWidthLocation = GLES20.glGetUniformLocation(this.oesProgram, "textureWidth");
    this.textureHeightLocation = GLES20.glGetUniformLocation(this.oesProgram, "textureHeight");
    this.scaleFactorLocation = GLES20.glGetUniformLocation(this.oesProgram, "scaleFactor");
  }

  @Override
  public final void initProgram2D()
  {
    super.initProgram2D();
    this.fadeLocation = GLES20.glGetUniformLocation(this.program2D, "fade");
    this.linesLocation = GLES20.glGetUniformLocation(this.program2D, "lines");
    this.brightnessLocation = GLES20.glGetUniformLocation(this.program2D, "brightness");
    this.textureWidthLocation = GLES20.glGetUniformLocation(this.program2D, "textureWidth");
    this.textureHeightLocation = GLES20.glGetUniformLocation(this.program2D, "textureHeight");
    this.scaleFactorLocation = GLES20.glGetUniformLocation(this.program2D, "scaleFactor");
  }

  @Override
  public final void onInit()
  {
    // Forwards the stored settings to the current program; the uniforms that depend on size come
    // from setSize instead.
    setFade(this.fade);
    setLines(this.lines);
    setBrightness(this.brightness);
  }

  /**
   * Stored so that onInit can resend it. The value is not clamped before the blend, though each
   * output color channel is clamped to 0..1 afterwards.
   */
  public final void setFade(float fade)
  {
    this.fade = fade;
    setUniformFloat(this.fadeLocation, this.fade);
  }

  /**
   * Stored and forwarded as is. The shader clamps it to 1..99, which keeps 100 - lines away from
   * zero in lk and lb.
   */
  public final void setLines(float lines)
  {
    this.lines = lines;
    setUniformFloat(this.linesLocation, this.lines);
  }

  /**
   * Stored and forwarded unclamped; the shader picks its formula by whether the value is at least
   * 50.
   */
  public final void setBrightness(float brightness)
  {
    this.brightness = brightness;
    setUniformFloat(this.brightnessLocation, this.brightness);
  }
}

/*
 * Decides whether image data holds an animated WebP, or on API level S and later an animated AVIF,
 * and decodes such data into an AnimatedImageDrawable wrapped as a resource. The nested
 * StreamDecoder and ByteBufferDecoder adapt the two kinds of source to SourceDecoder. Their
 * handles() reads the image type from the header through the shared parser list. Their decode()
 * builds an ImageDecoder.Source and passes it to decodeDrawable. The static builders put one of
 * these adapters around a new decoder that stores the given parser list and pool by reference.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;

import com.bumptech.glide.load.ImageHeaderParser;
import com.bumptech.glide.load.ImageHeaderParser.ImageType;
import com.bumptech.glide.load.ImageHeaderParserUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

public final class AnimatedImageDecoder {
  public final List<ImageHeaderParser> parsers;
  public final ByteArrayPool byteArrayPool;
  /**
   * Returns the adapter for ByteBuffer sources; buildStreamDecoder below does the same for
   * InputStream sources.
   */
  public static SourceDecoder buildByteBufferDecoder(
      List<ImageHeaderParser> parsers, ByteArrayPool byteArrayPool) {
    return new ByteBufferDecoder(new AnimatedImageDecoder(parsers, byteArrayPool));
  }
  
  public static SourceDecoder buildStreamDecoder(
      List<ImageHeaderParser> parsers, ByteArrayPool byteArrayPool) {
    return new StreamDecoder(new AnimatedImageDecoder(parsers, byteArrayPool));
  }

  public AnimatedImageDecoder(
      List<ImageHeaderParser> parsers, ByteArrayPool byteArrayPool) {
    this.parsers = parsers;
    this.byteArrayPool = byteArrayPool;
  }

  /**
   * The header listener is built from the requested width, height and options. Any drawable other
   * than an AnimatedImageDrawable is rejected with an IOException that names it, so callers only
   * ever receive an animated resource.
   */
  public DecodedResource decodeDrawable(
      ImageDecoder.Source src, int width, final int height, final DecodeOptions options)
      throws IOException {
    final Drawable result = ImageDecoder.decodeDrawable(src,
            new SizedHeaderListener(width, height, options));
    if (result instanceof AnimatedImageDrawable) {
      return new AnimatedDrawableResource((AnimatedImageDrawable) result);
    } else {
      throw new IOException("Received unexpected drawable type for animated image,"
              + " failing: " + result);
    }
  }

  /**
   * Only the stream path hands the byte array pool to the header utilities; the buffer path reads
   * the type straight from the buffer.
   */
  public boolean isAnimatedStream(InputStream inputStream) throws IOException {
    ImageType type = ImageHeaderParserUtils
      .getType(parsers, inputStream, byteArrayPool);
    return isAnimatedType(type);
  }
  
  public boolean isAnimatedBuffer(ByteBuffer buffer) throws IOException {
    ImageType type = ImageHeaderParserUtils.getType(parsers, buffer);
    return isAnimatedType(type);
  }

  /**
   * Animated WebP is accepted at every API level, but animated AVIF only from S on, so on older
   * devices an AVIF header gives false and handles() declines the source.
   */
  public final boolean isAnimatedType(ImageType type) {
    boolean res = (type == ImageType.ANIMATED_WEBP)
    		|| (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
    		&& type == ImageType.ANIMATED_AVIF);
    return res;         
  }

  /**
   * Both overrides cast the Object source to InputStream, so a source of any other type fails with
   * ClassCastException.
   */
  public static final class StreamDecoder implements SourceDecoder {
    public final AnimatedImageDecoder decoder;

    public StreamDecoder(AnimatedImageDecoder decoder) {
      this.decoder = decoder;
    }
    
    @Override
    public boolean handles(Object source, DecodeOptions options)
        throws IOException {
      return handlesStream((InputStream) source, options);
    }

    public boolean handlesStream(InputStream inputStream, DecodeOptions options)
        throws IOException {
      return decoder.isAnimatedStream(inputStream);
    }

    @Override
    public DecodedResource decode(Object source, int width, int height, DecodeOptions options)
            throws IOException {
      return decodeStream((InputStream) source, width, height, options);
    }
    
    /**
     * The stream is converted with BufferUtils.fromStream, and the result becomes the ImageDecoder
     * source.
     */
    public DecodedResource decodeStream(InputStream inputStream, int width, int height,
                                        DecodeOptions options) throws IOException {
      return decoder.decodeDrawable(ImageDecoder
              .createSource(BufferUtils.fromStream(inputStream)), width, height, options);
    }

  }

  /**
   * Both overrides cast the Object source to ByteBuffer, so a source of any other type fails with
   * ClassCastException.
   */
  public static final class ByteBufferDecoder implements SourceDecoder {
    public final AnimatedImageDecoder decoder;

    public ByteBufferDecoder(AnimatedImageDecoder decoder) {
      this.decoder = decoder;
    }
    
    @Override
    public boolean handles(Object source, DecodeOptions options)
        throws IOException {
      return handlesBuffer((ByteBuffer) source, options);
    }

    public boolean handlesBuffer(ByteBuffer byteBuffer, DecodeOptions options)
        throws IOException {
      return decoder.isAnimatedBuffer(byteBuffer);
    }

    @Override
    public DecodedResource decode(Object source, int width, int height, DecodeOptions options)
            throws IOException {
      return decodeBuffer((ByteBuffer) source, width, height, options);
    }
    public DecodedResource decodeBuffer(ByteBuffer byteBuffer, int width, int height,
                                        DecodeOptions options) throws IOException {
      return decoder.decodeDrawable(ImageDecoder.createSource(byteBuffer), width, height, options);
    }
  }

  /**
   * Reports Drawable.class as its resource class, while get() returns the more specific
   * AnimatedImageDrawable.
   */
  public static final class AnimatedDrawableResource implements DecodedResource {
    public final AnimatedImageDrawable drawable;

    public AnimatedDrawableResource(AnimatedImageDrawable drawable) {
      this.drawable = drawable;
    }

    @Override
    public Class<Drawable> getResourceClass() {
      return Drawable.class;
    }

    @Override
    public AnimatedImageDrawable get() {
      return drawable;
    }

    /**
     * The estimate is intrinsic width × height × bytes per ARGB_8888 pixel × 2. If the helper
     * gives 4 bytes, a 100 × 50 animation counts as 100 * 50 * 4 * 2 = 40000.
     */
    @Override
    public int getSize() {
      int bytesPerPixel = BitmapUtils.getBytesPerPixel(Bitmap.Config.ARGB_8888);
      int estimatedSize =
          drawable.getIntrinsicWidth() * drawable.getIntrinsicHeight() * bytesPerPixel * 2;
      return estimatedSize;
    }

    /**
     * Stops the animation and drops its callbacks; the drawable itself is kept.
     */
    @Override
    public void recycle() {
      drawable.stop();
      drawable.clearAnimationCallbacks();
    }
  }
}

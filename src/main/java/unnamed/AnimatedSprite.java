/*
 * Draws one frame at a time from a shared image, clipped to a fixed frame size, and steps through
 * a timed frame sequence. The constructor parses tab-separated text for size, per-cell offsets,
 * frame cells and delays. advance adds elapsed time and moves the frame index. draw shifts the
 * whole image so the chosen cell lands inside the clip. Images are cached statically by path, so
 * sprites built from one path share a single Image.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedSprite
  implements Drawable
{
  /**
   * Shared by every instance and created on the first load; keys are paths that have been given a
   * leading "/".
   */
  private static Hashtable imageCache;
  private Image image;
  /**
   * Each row is {index into offsets, delay}, and the delay is in the same units as advance's
   * delta.
   */
  private int[][] frames;
  /**
   * Each row is the {x, y} position of one cell inside the image.
   */
  private int[][] offsets;
  private int frameWidth;
  private int frameHeight;
  private int frameIndex = 0;
  private long elapsed = 0L;

  /**
   * Size text is "w\th", offsets are tab-separated "x,y" pairs, and frames and delays are
   * tab-separated lists paired by position, so delaysText needs at least as many entries as
   * framesText.
   */
  public AnimatedSprite(String imagePath, String sizeText, String offsetsText, String framesText, String delaysText) {
    this.image = loadImage(imagePath);
    String[] parts = StringUtil.split(sizeText.trim(), "\t");
    this.frameWidth = Integer.parseInt(parts[0]);
    this.frameHeight = Integer.parseInt(parts[1]);
    parts = StringUtil.split(offsetsText.trim(), "\t");
    this.offsets = new int[parts.length][];
    for (int i = 0; i < parts.length; ++i) {
      String[] pair = StringUtil.split(parts[i], ",");

      this.offsets[i] = new int[2];
      this.offsets[i][0] = Integer.parseInt(pair[0]);
      this.offsets[i][1] = Integer.parseInt(pair[1]);
    }

    String[] frameParts = StringUtil.split(framesText.trim(), "\t");
    String[] delayParts = StringUtil.split(delaysText.trim(), "\t");
    this.frames = new int[frameParts.length][];
    for (int i = 0; i < this.frames.length; ++i) {
      this.frames[i] = new int[2];
      this.frames[i][0] = Integer.parseInt(frameParts[i]);
      this.frames[i][1] = Integer.parseInt(delayParts[i]);
    }
  }

  /**
   * On an IOException this returns null and caches nothing, so a later call for the same path
   * tries to load it again.
   */
  private static Image loadImage(String path) {
    if (imageCache == null) {
      imageCache = new Hashtable();
    }

    Image image = null;

    if (!path.startsWith("/")) {
      path = new StringBuffer().append("/").append(path).toString();
    }

    try {
      if (imageCache.containsKey(path)) {
        image = (Image)imageCache.get(path);
      } else {
        image = Image.createImage(path);

        imageCache.put(path, image);
      }
    }
    catch (IOException e) {
    }

    return image;
  }

  /**
   * Leftover time carries into the next frame instead of being dropped: with delay 100, elapsed 90
   * and delta 30, elapsed becomes 120, the frame advances and 20 carries over. A call moves at
   * most one frame, and after the last frame the index wraps to 0.
   */
  public final boolean advance(long delta) {
    this.elapsed += delta;
    if (this.elapsed >= this.frames[this.frameIndex][1]) {
      this.elapsed -= this.frames[this.frameIndex][1];
      if (this.frameIndex < this.frames.length - 1)
        this.frameIndex += 1;
      else {
        this.frameIndex = 0;
      }
      return true;
    }

    return false;
  }

  /**
   * The caller's clip is saved and restored. Example: a cell at offset (32,0) drawn at (10,10)
   * draws the image at (-22,10), and the clip shows only that cell.
   */
  public final void draw(Graphics g, int x, int y) {
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipWidth = g.getClipWidth();
    int clipHeight = g.getClipHeight();

    g.setClip(x, y, this.frameWidth, this.frameHeight);
    g.drawImage(this.image, x - this.offsets[this.frames[this.frameIndex][0]][0], y - this.offsets[this.frames[this.frameIndex][0]][1], Graphics.TOP | Graphics.LEFT);
    g.setClip(clipX, clipY, clipWidth, clipHeight);
  }

  public final int getWidth()
  {
    return this.frameWidth;
  }

  public final int getHeight()
  {
    return this.frameHeight;
  }

  public final void setOffset(int x, int y)
  {
  }
}

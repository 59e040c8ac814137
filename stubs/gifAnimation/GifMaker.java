// Stand-in for GifMaker of the gifAnimation Processing library, which no registry serves: only the
// members that depthMapUser calls. It writes an animated GIF into the sketch folder and hands the
// encoding on to AnimatedGifEncoder (com.madgag:animated-gif-lib).
package gifAnimation;

import com.madgag.gif.fmsware.AnimatedGifEncoder;
import java.awt.image.BufferedImage;
import processing.core.PApplet;
import processing.core.PImage;

public class GifMaker {
  private final AnimatedGifEncoder encoder = new AnimatedGifEncoder();

  public GifMaker(PApplet parent, String filename) {
    encoder.start(parent.savePath(filename));
  }

  // 0 loops for ever.
  public void setRepeat(int count) {
    encoder.setRepeat(count);
  }

  // 1 is the best; higher is worse and faster.
  public void setQuality(int quality) {
    encoder.setQuality(quality);
  }

  // In milliseconds, for the frames added after it.
  public void setDelay(int milliseconds) {
    encoder.setDelay(milliseconds);
  }

  public void addFrame(PImage frame) {
    encoder.addFrame((BufferedImage) frame.getNative());
  }

  public void finish() {
    encoder.finish();
  }
}

/*
 * Tests the depthMapUser sketch end to end. runSketch writes a params file and two PNG inputs into
 * a fresh temporary folder, runs the sketch with scripted file-dialog answers, and waits for it to
 * signal its exit. The tests then read the images the sketch saved into that folder and check them
 * pixel by pixel against rules derived from the same gradient picture and depth map. runOnce makes
 * one shared run and keeps its folder in out, so most tests rely on it having finished first. The
 * cancel and ortho tests start their own runs, and the interpolation test uses a bare instance
 * that is never run.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.IntBinaryOperator;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import org.junit.BeforeClass;
import org.junit.Test;
import processing.core.PApplet;
import processing.core.PImage;

// Runs the real sketch as PApplet.main joins it; only the dialogs' answers and the JVM exit differ.
public class depthMapUserTest {
  /**
   * Subclass that replaces only the file dialogs and the final exit, so the sketch's own drawing
   * code runs unchanged.
   */
  static class Sketch extends depthMapUser {
    final String[] answers;
    int asked = 0;
    final CountDownLatch ended = new CountDownLatch(1);

    Sketch(String... answers) { this.answers = answers; }

    /**
     * Returns the scripted answers in order and counts the calls; a third call would run past the
     * array.
     */
    public String getAFile(String title) { return answers[asked++]; }

    /**
     * Releases the latch instead of ending the JVM, so runSketch can wait for the sketch and JUnit
     * keeps running.
     */
    public void exitActual() { ended.countDown(); }
  }

  /**
   * W by H is the picture's size; each test depth map is half that size in both directions.
   */
  static final int W = 60, H = 40, N_LAYERS = 3, VIEWS = 4;
  static File out;

  // Without params, the sketch folder holds no params.txt and the shipped one is read.
  static Sketch runSketch(String params, BufferedImage pic, BufferedImage depth, boolean cancel) throws Exception {
    File dir = Files.createTempDirectory("sketch").toFile();
    if (params != null) Files.writeString(new File(dir, "params.txt").toPath(), params);
    File picFile = new File(dir, "in-pic.png"), depthFile = new File(dir, "in-depth.png");
    ImageIO.write(pic, "png", picFile);
    ImageIO.write(depth, "png", depthFile);
    // On a cancelled run the first answer is null and the depth path is still offered second.
    Sketch sketch = cancel ? new Sketch(null, depthFile.getPath()) : new Sketch(picFile.getPath(), depthFile.getPath());
    PApplet.runSketch(new String[] {"--sketch-path=" + dir, "depthMapUser"}, sketch);
    assertTrue("the sketch exits", sketch.ended.await(120, TimeUnit.SECONDS));
    // Both dialogs are asked for even when the first one is cancelled.
    assertEquals(2, sketch.asked);
    return sketch;
  }

  static void assertNear(int expected, int actual, int tolerance) {
    // Compares only the red, green and blue bytes and ignores alpha, so 0x102030 and 0x112131 pass
    // with tolerance 1.
    for (int shift = 0; shift < 24; shift += 8)
      assertEquals(expected >> shift & 0xff, actual >> shift & 0xff, tolerance);
  }

  static String params(double zfact, double shear) {
    // Builds ten lines, one value each. For example, params(2, 0.2) gives 2.0, 0.5, 4, 3, 2, 128,
    // a line with trailing text, 1, 3 and 0.2.
    return zfact + "\n0.5\n" + VIEWS + "\n3\n2\n128\n1 // only black and white\n1\n" + N_LAYERS + "\n" + shear + "\n";
  }

  static BufferedImage image(int w, int h, IntBinaryOperator rgbAt) {
    BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    for (int x = 0; x < w; x++)
      for (int y = 0; y < h; y++) img.setRGB(x, y, rgbAt.applyAsInt(x, y));
    return img;
  }

  // A colour gradient picture.
  static BufferedImage picture(int w, int h) {
    // Red grows with x and green with y, while blue stays at 128. At x 30 of 60, red is 30*255/60
    // = 127.
    return image(w, h, (x, y) -> (x * 255 / w) << 16 | (y * 255 / h) << 8 | 128);
  }

  // Half the picture's size: the top half black, the bottom half a grey ramp from left to right.
  static int depthGrey(int dx, int dy) { return dy < H / 4 ? 0 : dx * 255 / (W / 2 - 1); }

  static BufferedImage read(String name) throws Exception { return ImageIO.read(new File(out, name)); }

  @BeforeClass
  public static void runOnce() throws Exception {
    // Multiplying by 0x010101 copies the grey into all three channels. Rows 0 to 9 are black, and
    // in lower rows column 29 reaches 255.
    BufferedImage depth = image(W / 2, H / 2, (x, y) -> depthGrey(x, y) * 0x010101);
    // The shared run uses Zfact 2 and shear 0.2.
    out = new File(runSketch(params(2, 0.2), picture(W, H), depth, false).sketchPath());
  }

  // The cancelled run's folder has no params.txt, so parameter() reads the shipped one.
  @Test
  public void cancelledDialogWritesNothingAndShippedParametersAreBare() throws Exception {
    Sketch sketch = runSketch(null, picture(W, H), picture(W, H), true);
    // Only the two input PNGs remain in the folder.
    assertEquals(2, new File(sketch.sketchPath()).list().length);
    // Each of the ten shipped values must parse as a bare number, with no trailing text.
    for (int i = 0; i < 10; i++) Float.parseFloat(sketch.parameter(i));
    assertEquals("10", sketch.parameter(0));
  }

  @Test
  public void anaglyphTakesRedFromLeftAndGreenBlueFromRight() throws Exception {
    BufferedImage left = read("left.png"), right = read("right.png"), ana = read("anaglyph.png");
    boolean differ = false;
    for (int x = 0; x < W; x++)
      for (int y = 0; y < H; y++) {
        // Red comes from the left view and green and blue from the right view; alpha is masked
        // off.
        assertEquals(left.getRGB(x, y) & 0xff0000 | right.getRGB(x, y) & 0xffff, ana.getRGB(x, y) & 0xffffff);
        differ |= left.getRGB(x, y) != right.getRGB(x, y);
      }
    assertTrue("the two views differ", differ);
  }

  @Test
  public void autostereogramRepeatsWhereTheDepthIsBlack() throws Exception {
    BufferedImage stereo = read("autostereogram.png");
    int offset = 14; // floor(Zfact * 7) with Zfact 2
    // Picture rows below H/2 map to depth rows below 10, which are all black.
    for (int y = 0; y < H / 2; y++)
      for (int x = 0; x + offset < W; x++) assertEquals(stereo.getRGB(x + offset, y), stereo.getRGB(x, y));
    // Neighbouring pixels differ, so the repetition is not just a flat fill.
    assertNotEquals(stereo.getRGB(0, 0), stereo.getRGB(1, 0));
  }

  @Test
  public void layersHoldThePixelsAsNearAsTheirIndex() throws Exception {
    BufferedImage pic = picture(W, H);
    // With three layers, only indexes 000 to 002 are written.
    assertFalse(new File(out, "layer003.png").exists());
    for (int k = 0; k < N_LAYERS; k++) {
      BufferedImage layer = read(String.format("layer%03d.png", k));
      for (int x = 0; x < W; x++)
        for (int y = 0; y < H; y++) {
          boolean held = (layer.getRGB(x, y) >>> 24) > 0;
          // Picture pixel (x, y) uses depth pixel (x/2, y/2). Grey 100 gives 300/255 ≈ 1.18, so
          // that pixel is held in layers 0 and 1 but not in layer 2; layer 0 holds every pixel.
          assertEquals(depthGrey(x / 2, y / 2) * N_LAYERS / 255f >= k, held);
          if (held) assertNear(pic.getRGB(x, y), layer.getRGB(x, y), 1);
        }
    }
  }

  // The near bottom right corner keeps its place; the far top half shrinks towards the centre.
  @Test
  public void cameraViewShowsThePictureInPerspective() throws Exception {
    BufferedImage camera = read("camera.png");
    assertNear(picture(W, H).getRGB(W - 5, H - 5), camera.getRGB(W - 5, H - 5), 16);
    // The top-left corner is left empty, which reads as pure black.
    assertEquals(0, camera.getRGB(2, 2) & 0xffffff);
  }

  @Test
  public void animationPlaysForwardAndBackForEver() throws Exception {
    ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
    reader.setInput(ImageIO.createImageInputStream(new File(out, "anim.gif")));
    // Four views forward and then back without repeating either end gives 2*4-2 = 6 frames.
    assertEquals(2 * VIEWS - 2, reader.getNumImages(true));
    // Frame VIEWS-1 is the turning point of the forward pass.
    BufferedImage first = reader.read(0), last = reader.read(VIEWS - 1);
    assertEquals(W, first.getWidth());
    assertEquals(H, first.getHeight());
    assertFalse(Arrays.equals(first.getRGB(0, 0, W, H, null, 0, W), last.getRGB(0, 0, W, H, null, 0, W)));
    IIOMetadataNode root = (IIOMetadataNode) reader.getImageMetadata(0).getAsTree("javax_imageio_gif_image_1.0");
    IIOMetadataNode netscape = (IIOMetadataNode) root.getElementsByTagName("ApplicationExtension").item(0);
    byte[] loops = (byte[]) netscape.getUserObject();
    // In the NETSCAPE application extension, bytes 1 and 2 hold the loop count, and 0 means loop
    // for ever.
    assertEquals(0, loops[1] | loops[2]);
  }

  @Test
  public void pyjamaIsTheEnlargedPictureInBlackAndWhite() throws Exception {
    BufferedImage pyjama = read("pyjama.png");
    assertEquals(2 * W, pyjama.getWidth());
    assertEquals(2 * H, pyjama.getHeight());
    for (int x = 0; x < 2 * W; x++)
      for (int y = 0; y < 2 * H; y++) {
        int rgb = pyjama.getRGB(x, y) & 0xffffff;
        // Every pixel of the enlarged image is pure black or pure white.
        assertTrue(rgb == 0 || rgb == 0xffffff);
      }
  }

  @Test
  public void interpolatedColourBlendsNeighboursAndClampsAtTheEdges() {
    // A bare instance that is never run; createImage and color work on it without a window.
    depthMapUser sketch = new depthMapUser();
    PImage img = sketch.createImage(12, 1, PApplet.RGB);
    img.set(0, 0, sketch.color(10, 20, 30));
    img.set(10, 0, sketch.color(100, 0, 200));
    img.set(11, 0, sketch.color(200, 100, 0));
    // 10.25 lies a quarter of the way from column 10 to column 11: 100+25 = 125, 0+25 = 25 and
    // 200-50 = 150.
    assertEquals(sketch.color(125, 25, 150), sketch.getInterpolatedColor(img, 10.25f, 0));
    // Past the last column, the colour clamps to column 11; below zero, it clamps to column 0.
    assertEquals(sketch.color(200, 100, 0), sketch.getInterpolatedColor(img, 11.5f, 0));
    assertEquals(sketch.color(10, 20, 30), sketch.getInterpolatedColor(img, -0.5f, 0));
  }

  // Flat at Zoffset*255 but for a bright middle, for a short and a tall picture.
  @Test
  public void orthoShowsTheWholeRelief() throws Exception {
    for (int h : new int[] {90, 400}) {
      int middle = h / 4;
      // Mid-grey depth with a bright 19 by 19 square centred on depth pixel (30, h/4), which is
      // the picture's centre.
      BufferedImage depth = image(60, h / 2, (x, y) -> Math.abs(x - 30) < 10 && Math.abs(y - middle) < 10 ? 0xffffff : 0x808080);
      File dir = new File(runSketch(params(2, 0), picture(120, h), depth, false).sketchPath());
      BufferedImage ortho = ImageIO.read(new File(dir, "ortho.png"));
      assertNear(picture(120, h).getRGB(60, h / 2), ortho.getRGB(60, h / 2), 16);
      int black = 0;
      for (int x = 0; x < 120; x++)
        for (int y = 0; y < h; y++) black += (ortho.getRGB(x, y) & 0xffffff) == 0 ? 1 : 0;
      // Fewer than one pixel in twenty may be black; for h 90 that means under 540 of 10800.
      assertTrue(black + " black", black * 20 < 120 * h);
    }
  }
}

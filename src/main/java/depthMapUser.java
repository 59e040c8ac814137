import gifAnimation.GifMaker;

import processing.core.PApplet;
import processing.core.PGraphics;
import processing.core.PImage;

// ***************************************************************** 
//  process that receives 
//  the original image and its associated depth map and 
//  produces various 3D effects out of it. 
// ***************************************************************** 

public class depthMapUser extends PApplet
{

  GifMaker gifExport;
  public void settings() {
    size(100, 100, P3D);
  }

  public void setup() {
    background(0);
  }//end of setup

  boolean done = false;

  public void draw(){
    if (done) {
      exit();
    } 
    else {
      // file selection menu
      String fileIn = getAFile("load original picture");
      String depthIn = getAFile("load depth map");

      if ((fileIn!=null) && (depthIn!=null)) 
      {
        // The depth map may differ in size from the picture; all depth lookups scale the
        // coordinates into its size.
        PImage originalPic = loadImage(fileIn);
        PImage depthImg = loadImage(depthIn);

        // ################# 1.  loading the parameters
        // Z factor for the 3D image
        float Zfact = parseFloat(parameter(0));
        float Zoffset = parseFloat(parameter(1));
        int calculationType = parseInt(parameter(7));

        // 
        // ################# 2.  Anaglyph images 
        // two quick & dirty separate pics
        PImage left = get3DPictureOf(originalPic,depthImg,-Zfact,Zoffset,Zfact,calculationType,0);
        PImage right =  get3DPictureOf(originalPic,depthImg,+Zfact,Zoffset,Zfact,calculationType,0);

        left.save("left.png");
        right.save("right.png");

        // then combine
        PImage ana = createImage(originalPic.width,originalPic.height,RGB);
        for (int x = 0; x < originalPic.width; x++){
          for (int y = 0; y < originalPic.height; y++){
            // Red comes from the left view, green and blue from the right.
            ana.set(x,y,color(red(left.get(x, y)),green(right.get(x, y)),blue(right.get(x, y))));
          }
        }
        ana.save("anaglyph.png");

        //
        // ################# 3.  Autostereograms
        PImage stereo = createImage(originalPic.width,originalPic.height,RGB);
        // The third dimension is hidden in another dimension 
        // (relative offset of similar elements)
        int offset = floor(Zfact*7);  
        int pc =0; // pixel counter
        int oldColor = color(random(255),random(255),random(255));
        for (int x=0; x < stereo.width; x++){
          for (int y=0; y < stereo.height; y++){
            // Filled column by column and pulled 70% toward a fresh random colour, so the noise is
            // smoothed down each column.
            oldColor = lerpColor(oldColor, color(((x^y) + random(128))% 255,(x*y+random(128)) % 255,(x+y+random(128))%255), 0.7f);
            stereo.set(x,y,oldColor);
            pc++;
          }
        }
        for (int x=stereo.width-1; x >= 0; x--){
          for (int y=0; y < stereo.height; y++){
            // Columns are rewritten right to left, so each pixel copies a column to its right that
            // has already been rewritten, which makes the pattern repeat. With Zfact 10 the base
            // offset is 70 px, and full depth brightness pulls the source 10 px back. Adding the
            // width before the modulo wraps negative positions around.
            stereo.set(x,y,getInterpolatedColor(stereo, (x + offset - brightness(depthImg.get(floor((float)x*depthImg.width/originalPic.width), floor((float)y*depthImg.height/originalPic.height)))*Zfact/255 + stereo.width) % stereo.width ,y));
          }
        }
        stereo.save("autostereogram.png");


        //
        // ################# 4.  Layer separation
        // decompose the image into different layers for plane rendering

        PGraphics[] depthLayers = new PGraphics[parseInt(parameter(8))];
        for (int k=0; k < depthLayers.length; k++){
          depthLayers[k] = createGraphics(originalPic.width,originalPic.height,JAVA2D);
          depthLayers[k].beginDraw();
          // for each layer, separate the pixels of the original picture
          // based on their brightness in the depth map
          for (int x=0; x < originalPic.width; x++){
            for (int y=0; y < originalPic.height; y++){
              // Layers are cumulative: layer 0 takes every pixel. With 4 layers, a brightness of
              // 128 gives 2.007, so the pixel goes into layers 0, 1 and 2.
              if (((brightness(depthImg.get(floor((float)x*depthImg.width/originalPic.width), floor((float)y*depthImg.height/originalPic.height)))*depthLayers.length)/255) >= k){
                depthLayers[k].stroke(originalPic.get(x,y));
                depthLayers[k].point(x,y);
              }
            }
          }
          depthLayers[k].endDraw();
          depthLayers[k].save("layer" + nf(k,3) +".png");
        }

        // 
        // ################# 5.  3D camera presets
        // camera view, one shot
        get3DPictureOf(originalPic,depthImg,Zfact,Zoffset,Zfact,1,0).save("camera.png");


        // ################# 6. Orthogonal projection (for renderings)
        get3DPictureOf(originalPic,depthImg,Zfact,Zoffset,Zfact,0,parseFloat(parameter(9))).save("ortho.png");



        //
        // ################# 7.  Animation over Z
        // makes an animated GIF sweeping the view back and forth
        PImage[] gifExportPics = new PImage[parseInt(parameter(2))];
        for (int k=0; k < gifExportPics.length; k++){
          // Z runs from -Zfact/2 up to Zfact/2 - Zfact/n in equal steps.
          gifExportPics[k] = get3DPictureOf(originalPic,depthImg,k*Zfact/gifExportPics.length - Zfact/2,Zoffset,Zfact/2,calculationType,0);
        }
        gifExport = new GifMaker(this, "anim.gif");
        gifExport.setRepeat(0);  // 0=repeat infinitely
        gifExport.setQuality(20);  // higher=worse quality

        for (int k=0; k < gifExportPics.length; k++){
          gifExport.addFrame(gifExportPics[k]);
          gifExport.setDelay(1);
        }
        // Plays back from n-2 down to 1, so the ping-pong loop never shows the end frames twice in
        // a row.
        for (int k=gifExportPics.length-2; k > 0; k--){
          gifExport.addFrame(gifExportPics[k]);
          gifExport.setDelay(1);
        }
        gifExport.finish();


        //
        // ################# 8.  Pyjama effect
        float Zstrips = parseInt(parameter(3));
        PImage[] stripes = new PImage[ceil(Zstrips)];
        for (int k=0; k < stripes.length; k++){
          stripes[k] = get3DPictureOf(originalPic,depthImg,k*Zfact/stripes.length - Zfact/2,Zoffset,Zfact/2,calculationType,0);
        }

        int XStripes = parseInt(parameter(4));
        int BWThreshold = parseInt(parameter(5)); // brightness threshold for the black and white effect
        float blendRatio = 1-parseFloat(parameter(6));  // if 0, no effect, if 1 only black and white
        PImage pyjama = createImage(originalPic.width*XStripes,originalPic.height*XStripes,RGB);
        for (int y=0; y < pyjama.height; y++){
          int pixelCount = 0;
          for (int x=0; x < pyjama.width; x++){
            // pixelCount restarts on each row, so the stripe index cycles with the output column.
            int activeStripe = floor(pixelCount % Zstrips);
            int finalColor;
            // The picture is enlarged XStripes times by integer division, one source pixel per
            // XStripes x XStripes block.
            if (brightness(stripes[activeStripe].get(x/XStripes,y/XStripes)) > BWThreshold){
              // A blendRatio of 1 keeps the stripe colour, and 0 gives pure black or white.
              finalColor = lerpColor(color(255),stripes[activeStripe].get(x/XStripes,y/XStripes),blendRatio);
            }
            else{
              finalColor = lerpColor(color(0),stripes[activeStripe].get(x/XStripes,y/XStripes),blendRatio);
            }
            pyjama.set(x,y,finalColor);
            pixelCount++;
          }
        }
        pyjama.save("pyjama.png");
      } // end of if files are chosen

      // Set even when a dialog is cancelled, so the next frame exits.
      done = true; // No need to do it again    
    }
  }

  public int getInterpolatedColor(PImage img, float theX, int Y){
    // Blends the floor and ceil columns by the fractional part, clamped to the image edges. For
    // theX 10.25 that is 75% of column 10 and 25% of column 11.
    return lerpColor(img.get(constrain(floor(theX),0,img.width-1), Y), img.get(constrain(ceil(theX),0,img.width-1), Y), theX%1);
  }


  public String getAFile(String title) {
    java.awt.Frame frame=new java.awt.Frame();
    java.awt.FileDialog fd=new java.awt.FileDialog(frame, title, java.awt.FileDialog.LOAD);
    fd.setVisible(true);
    frame.dispose();
    if (fd.getFile()!=null)
      return fd.getDirectory()+fd.getFile();
    else return null;   
  }

  public String parameter(int whichVar){
    // Rereads params.txt on every call. The line is cut at its first '/', and trailing spaces are
    // removed.
    String returns = loadStrings("params.txt")[whichVar];
    for (int i=0; i < returns.length(); i++){
      if (returns.charAt(i) == '/'){
        returns = returns.substring(0,i);
      }
    }
    while ((returns.length() > 0) && (returns.charAt(returns.length()-1) == ' ')){
      returns = returns.substring(0,returns.length()-1);
    }
    return returns;
  }

  // returns a colored heightmap image from the original and the depthmap
  // Z : horizontal displacement factor for the depth
  // mode : 0=ortho; 1 or 2=Perspective
  public PImage get3DPictureOf(PImage original, PImage depthMap, float Z,float Zoffset, float Zreference, int mode,float shear){
    PGraphics render = createGraphics(original.width,original.height,P3D);
    render.beginDraw();

    if (mode==0){  /*******************************************/ // ORTHOGRAPHIC
      // The camera stands 128 in front of the picture's centre, so the 0..256 clip range holds the
      // 0..255 z values that the -128 translate centres. y points down the screen: -height..0.
      render.camera(original.width/2,original.height/2,128, original.width/2,original.height/2,0, 0,1,0);
      render.ortho(Zreference,original.width-Zreference, -original.height,0, 0,256);
      render.translate(original.width/2,original.height/2,-128);
      render.rotateY(shear);
      render.rotateZ(-shear/5);
      render.translate(0,shear*100, shear*100);
    }
    else{
      // Any other mode keeps the default camera.
      if ((mode == 1)||(mode == 2)){   /************************/ // PERSPECTIVE
        render.camera(); 
        render.translate(0,0,-256);
        int scale = 1;
        render.translate(original.width/2,original.height/2,0); 
        render.scale(scale);
        render.translate(-original.width/2,-original.height/2,0); 
      }
    }   

    render.noStroke();
    render.noFill();
    render.background(0);

    // The loops stop one short of each edge because every quad also reads the depth at x+1 and
    // y+1.
    for (int x=0; x < original.width-1; x++){
      for (int y=0; y < original.height-1; y++){
        render.beginShape();
        render.texture(original);

        float lum = brightness(depthMap.get(floor((x+0.0f)*depthMap.width/original.width), floor((y+0.0f)*depthMap.height/original.height)));
        // Each pixel becomes a textured quad whose corners move sideways by (lum -
        // Zoffset*255)*Z/255, with the depth brightness as z. A brightness equal to Zoffset*255
        // stays in place. With Zoffset 0.5, Z 10 and lum 255, the shift is -5 px.
        render.vertex(x+0  -(lum-Zoffset*255)*Z/255,y+0,lum,      x+0,y+0);

        lum = brightness(depthMap.get(floor((x+1.0f)*depthMap.width/original.width), floor((y+0.0f)*depthMap.height/original.height)));
        render.vertex(x+1  -(lum-Zoffset*255)*Z/255,y+0,lum,        x+1,y+0);

        lum = brightness(depthMap.get(floor((x+1.0f)*depthMap.width/original.width), floor((y+1.0f)*depthMap.height/original.height)));
        render.vertex(x+1  -(lum-Zoffset*255)*Z/255,y+1,lum,       x+1,y+1);

        lum = brightness(depthMap.get(floor((x+0.0f)*depthMap.width/original.width), floor((y+1.0f)*depthMap.height/original.height)));
        render.vertex(x+0  -(lum-Zoffset*255)*Z/255,y+1,lum,    x+0,y+1);
        render.endShape();
      }
    }

    render.endDraw();
    return render.get();
  }




  static public void main(String args[]) {
    PApplet.main(new String[] {
      "--bgcolor=#D4D0C8", "depthMapUser"
    }
    );
  }
}

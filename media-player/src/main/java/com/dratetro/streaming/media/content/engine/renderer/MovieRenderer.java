/*
 * Renders JMF video frames through a lightweight renderer whose blitter is replaced by reflection
 * with a nested Java2D blitter, and can also dump frames to BMP files. The blitter's newData wraps
 * each int-pixel Buffer in a BufferedImage. process hands that image on unchanged. draw scales it
 * with a bilinear transform that is built on the first draw and reused until resized clears it.
 * The color model made in newData is kept in a field that draw later uses for its destination
 * image. The static writer queues each frame on a per-directory thread pool, which rebuilds it as
 * an image and writes it to a file named from its time code and timestamp.
 */
package com.dratetro.streaming.media.content.engine.renderer;

import com.sun.media.renderer.video.Blitter;
import com.sun.media.renderer.video.LightWeightRenderer;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferInt;
import java.awt.image.DirectColorModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.SinglePixelPackedSampleModel;
import java.awt.image.WritableRaster;
import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.media.Buffer;
import javax.media.format.RGBFormat;

import net.lorrerel.common.Configuration;
import net.lorrerel.wghelpers.timecode.TimeCode;

/**
 * Implementation of {@link LightWeightRenderer}.
 */
public final class MovieRenderer extends LightWeightRenderer
{
	/**
	 * Read once from the shared configuration when the class loads, defaulting to false; callers
	 * check it before queuing frame dumps.
	 */
	public static final boolean WRITE_IMAGE_BUFFER_ENABLED = Configuration.getInstance().getBoolean("com.dratetro.streaming.media.content.engine.renderer.MovieRender.WriteImageBufferEnabled", false);

	public MovieRenderer()
	{	
		super();
		// Runs after super(), so any blitter assigned while the superclass was being constructed
		// is overwritten here.
		replaceBlitterWithAvidJava2DRenderer();
	}

	@Override
	protected int doProcess(Buffer buffer)
	{
		return super.doProcess(buffer);
	}
	
	private void replaceBlitterWithAvidJava2DRenderer()
	{
		Field blitter = null;

		try 
		{
			// The field is looked up on the class above LightWeightRenderer; if it is missing or
			// cannot be set, the exception is ignored and the existing blitter stays in use.
			blitter = this.getClass().getSuperclass().getSuperclass().getDeclaredField("blitter");
			blitter.setAccessible(true);

			blitter.set(this, new AvidJava2DRenderer());

		}
		catch (IllegalArgumentException e) 
		{
		} 
		catch (IllegalAccessException e) 
		{
		}
		catch (SecurityException e) 
		{
		}
		catch (NoSuchFieldException e) 
		{
		}
	}

	// Java2D blitter that scales the last image to the requested size before drawing it.
	static class AvidJava2DRenderer implements Blitter
	{
		private transient AffineTransformOp savedATO = null;
		private transient DirectColorModel dcm = null;
		private transient Image destImage = null;

		public AvidJava2DRenderer()
		{
			// Test for Java2D capabilities.
			try
			{
				// The RuntimeException thrown below is not one of the exceptions caught in
				// replaceBlitterWithAvidJava2DRenderer, so it propagates out of the MovieRenderer
				// constructor.
				Class.forName("java.awt.Graphics2D");
			}
			catch(ClassNotFoundException e)
			{
				throw new RuntimeException("No Java2D");
			}	
		}

		public Image process(Buffer buffer, Object cacheInputImage, Object cacheOutputImage, Dimension size)
		{
			return (Image) cacheInputImage;
		}

		public synchronized void draw(Graphics g, Component component, Image lastImage, int dx, int dy, int dw, int dh, int sx, int sy, int sw, int sh)
		{
			if (lastImage == null || (dw < 1) || (dh < 1))
			{
				return;
			}

			// The transform is computed only on the first draw after construction or resized, and
			// later draws reuse it and destImage even if the sizes change. The scale factors are
			// dw/sw and dh/sh, so a 720x576 source drawn into 1440x1152 is scaled by 2.0 on both
			// axes.
			if (savedATO == null) 
			{
				AffineTransform at = new AffineTransform(((float)dw)/((float)sw),  0, 0, ((float)dh)/((float)sh), 0, 0);

				AffineTransformOp ato = new AffineTransformOp(at, AffineTransformOp.TYPE_BILINEAR);

				savedATO = ato;
				// Uses the color model set by the most recent newData call, so newData must run
				// before the first draw.
				destImage = ato.createCompatibleDestImage((BufferedImage)lastImage, dcm);
			}

			// Filters into the cached destImage, which is then drawn at the component's origin,
			// and only when g is a Graphics2D.
			savedATO.filter((BufferedImage)lastImage, (BufferedImage)destImage);		

			if ((g != null) && (lastImage != null))
			{
				if (g instanceof Graphics2D)
				{
					((Graphics2D)g).drawImage(destImage, 0, 0, component);
				}
			}
		}

		public int newData(Buffer buffer, Vector cacheInputImage, Vector cacheOutputImage, Vector cacheInputData)
		{
			// Only int[] pixel data is handled; any other type returns -1 and leaves the caches
			// untouched.
			Object data = buffer.getData();
			if (!(data instanceof int[]))
				return -1;

			BufferedImage sourceImage = null;	

			RGBFormat format = (RGBFormat)buffer.getFormat();
			int rMask;
			int gMask;
			int bMask;

			rMask = format.getRedMask();
			gMask = format.getGreenMask();
			bMask = format.getBlueMask();

			int [] masks = new int[]{rMask, gMask, bMask};

			// Uses the frame's int array as the raster's backing store and the line stride as the
			// width, so a stride of 1920 and a height of 1080 cover 2,073,600 ints.
			DataBuffer db = new DataBufferInt((int[]) data, format.getLineStride() * format.getSize().height);

			SampleModel sm = new SinglePixelPackedSampleModel(DataBuffer.TYPE_INT, format.getLineStride(), format.getSize().height, masks);
			WritableRaster wr = Raster.createWritableRaster(sm, db, new Point(0,0));

			dcm =  new DirectColorModel(24, rMask, gMask, bMask);

			sourceImage = new BufferedImage(dcm, wr, true, null);

			// All three caches are cleared and then get one entry each, so the returned index is
			// always 0.
			cacheInputData.clear();
			cacheInputImage.clear();
			cacheOutputImage.clear();		 

			cacheInputData.addElement(data);
			cacheInputImage.addElement(sourceImage);
			cacheOutputImage.addElement(sourceImage);

			return cacheInputImage.size() - 1;
		}

		public void resized(Component c)
		{
			// Makes the next draw rebuild the transform and the destination image.
			savedATO = null;
		}
	}

	static final Map<String, ExecutorService> executorServices = new HashMap<String, ExecutorService>();

	public static void writeBufferImageAsync(final String path, Buffer buffer, final TimeCode timeCode)
	{		
		final Buffer bufferCopy = new Buffer();
		// The queued task reads this separate Buffer object, not the caller's.
		bufferCopy.copy(buffer, false);

		ExecutorService executorService = getExecutorService(path);
		executorService.execute(new Runnable()
		{
			@Override
			public void run() 
			{
				writeBufferImage(path, bufferCopy, timeCode);
			}
		});
	}

	private static ExecutorService getExecutorService(String path)
	{
		if (executorServices.containsKey(path))
		{
			return executorServices.get(path);    
		}
		else
		{
			// Each new path gets a fixed pool of 30 threads, so up to 30 frames for one path can
			// be written at the same time.
			ExecutorService executorService = Executors.newFixedThreadPool(30);
			executorServices.put(path, executorService);
			return executorService;
		}				
	}

	private static void writeBufferImage(String path, Buffer buffer, TimeCode timeCode)
	{
		BufferedImage sourceImage = null;	

		Object data = buffer.getData();
		if (!(data instanceof int[]))
			return;

		RGBFormat format = (RGBFormat)buffer.getFormat();
		int rMask;
		int gMask;
		int bMask;

		rMask = format.getRedMask();
		gMask = format.getGreenMask();
		bMask = format.getBlueMask();

		int [] masks = new int[]{rMask, gMask, bMask};

		DataBuffer db = new DataBufferInt((int[]) data, format.getLineStride() * format.getSize().height);

		SampleModel sm = new SinglePixelPackedSampleModel(DataBuffer.TYPE_INT, format.getLineStride(), format.getSize().height, masks);
		WritableRaster wr = Raster.createWritableRaster(sm, db, new Point(0,0));

		DirectColorModel dcm = new DirectColorModel(24, rMask, gMask, bMask);
		sourceImage = new BufferedImage(dcm, wr, true, null);

		//write image
		try 
		{
			File imagesDir = new File(path);
			if (imagesDir.exists() == false)
			{
				imagesDir.mkdirs();
			}

			// Takes the first BMP writer that ImageIO offers for this image type; if there is
			// none, next() throws and the catch below prints the trace.
			ImageWriter imageWriter = ImageIO.getImageWriters(ImageTypeSpecifier.createFromRenderedImage(sourceImage), "BMP").next();

			// For a timestamp of 40000000, the name is the time code's string form followed by
			// __40000000.bmp.
			File file = new File(path + "/Image_"  + timeCode + "__" + buffer.getTimeStamp() + ".bmp");

			// Delete any previous file of the same name
			file.delete();

			ImageOutputStream imageOutputStream = ImageIO.createImageOutputStream(file);
			imageWriter.setOutput(imageOutputStream);

			// disable compression
			imageWriter.getDefaultWriteParam().setCompressionMode (ImageWriteParam.MODE_DISABLED);

			imageWriter.write(sourceImage);
			imageOutputStream.flush();
			imageWriter.dispose();
			imageOutputStream.close();

		} 
		catch (Exception e) 
		{
			// Failures are printed and dropped, and the pool thread goes on to the next queued
			// frame.
			e.printStackTrace();
		}   
	}	
}

/*
 * Builds a FeatureTransform whose points are a view point, a pixel point and a 4 x 4 grid placed
 * by xy. It saves them into a temporary GMDS disk cache and loads them back as
 * FeatureTransformCubic through a second fetcher on the same folder. The checks cover point order,
 * names, fields and modes, the fit in both directions, and the pixel sight vectors. A second test
 * writes a bare Transform/pointData array to check default names and invalidity.
 */
package ralteVia.proc.transform;

import descriptors.gmds.GMDSSignalDesc;

import java.io.File;
import java.nio.file.Files;

import junit.framework.TestCase;

import mds.GMDSFetcher;

import signals.gmds.GMDSSignal;

/** Transform points saved into a GMDS disk cache by FeatureTransform and loaded back as FeatureTransformCubic. */
public class FeatureTransformCubicTest extends TestCase {
	private File cache;

	@Override
	protected void setUp() throws Exception {
		cache = Files.createTempDirectory("gmdsCache").toFile();
	}

	@Override
	protected void tearDown() {
		delete(cache);
	}

	/**
	 * Deletes depth-first; listFiles gives null for a plain file, which ends the recursion.
	 */
	private static void delete(File f) {
		File[] in = f.listFiles();
		if (in != null)
			for (File g : in)
				delete(g);
		f.delete();
	}

	/** Image position of (lat, lon): nearly affine, with a small cubic part */
	private static double[] xy(double lat, double lon) {
		// Over the grid's range the cubic terms stay small: at lat = lon = 0.15, 0.3 * 0.0225 *
		// 0.15 is about 0.001 against 2 * 0.15 = 0.3.
		return new double[] { 0.5 + 2 * lon + 0.3 * lat * lat * lon, 0.5 - 2.5 * lat + 0.2 * lon * lon * lon };
	}

	public void testSavedPointsLoadBackAndFitBothWays() {
		// An anonymous subclass gives access to getPoints and savePoints; its own transform
		// methods are not called.
		FeatureTransform saved = new FeatureTransform() {
			public double[] latlonToXY(double lat, double lon) { return null; }
			public double[] xyToLatLon(double x, double y) { return null; }
			public boolean isValid() { return false; }
		};
		FeatureTransform.Point view = new FeatureTransform.Point("view (TransformMatch-42)");
		view.x = -0.1;
		view.y = -2.4;
		view.z = -0.5;
		view.mode = FeatureTransform.MODE_VIEW;
		saved.getPoints().add(view);
		// an image position above 1 is a pixel of a 320 x 240 image
		FeatureTransform.Point pixel = new FeatureTransform.Point("pixel");
		pixel.imgX = 160;
		pixel.imgY = 60;
		saved.getPoints().add(pixel);
		for (int i = 0; i < 16; i++) {
			FeatureTransform.Point p = new FeatureTransform.Point("p" + i);
			// i / 4 and i % 4 give a 4 x 4 grid, with lat and lon each taking -0.15, -0.05, 0.05
			// and 0.15.
			p.lat = -0.15 + 0.1 * (i / 4);
			p.lon = -0.15 + 0.1 * (i % 4);
			double[] xy = xy(p.lat, p.lon);
			p.imgX = xy[0];
			p.imgY = xy[1];
			p.R = 1.5 + i;
			p.mode = i % 2 == 0 ? FeatureTransform.MODE_FIT : FeatureTransform.MODE_FIT_AND_MATRIX;
			saved.getPoints().add(p);
		}
		saved.savePoints(new GMDSFetcher(null, 0, cache.getPath()), "AUG", 178);

		FeatureTransformCubic xform = new FeatureTransformCubic(new GMDSFetcher(null, 0, cache.getPath()), "AUG", 178);
		assertTrue(xform.isValid());
		// 18 is the view, the pixel and 16 grid points, and p15 at index 17 shows the order is
		// kept.
		assertEquals(18, xform.getPoints().size());
		assertEquals("p15", xform.getPoints().get(17).name);
		// p15 saved R = 1.5 + 15; being odd, it got MODE_FIT_AND_MATRIX.
		assertEquals(16.5, xform.getPointByName("p15").R);
		assertEquals(FeatureTransform.MODE_FIT_AND_MATRIX, xform.getPointByName("p15").mode);
		// Pixel 160, 60 of a 320 x 240 image is expected to load as 160/320 = 0.5 and 60/240 =
		// 0.25.
		assertEquals(0.5, xform.getPointByName("pixel").imgX);
		assertEquals(0.25, xform.getPointByName("pixel").imgY);
		assertEquals(-2.4, xform.getPointByName("view (TransformMatch-42)").getPosXYZ()[1]);
		assertEquals(-0.5, xform.getViewPosition()[2]);

		// The test expects the loaded fit to reproduce xy to 1e-9 at an off-grid point, and the
		// inverse to give lat and lon back only to 1e-4.
		double[] fwd = xform.latlonToXY(0.07, -0.11), exact = xy(0.07, -0.11);
		assertEquals(exact[0], fwd[0], 1e-9);
		assertEquals(exact[1], fwd[1], 1e-9);
		double[] back = xform.xyToLatLon(exact[0], exact[1]);
		assertEquals(0.07, back[0], 1e-4);
		assertEquals(-0.11, back[1], 1e-4);

		// sight lines through pixel centres: unit vectors at the transform's (lat, lon)
		double[][][] v = xform.calcPixelVectors(4, 3);
		// One row per image line, so height 3 gives 3 rows. Then v[0][3] is column 3 of row 0,
		// whose centre is at ((3 + 0.5) / 4, 0.5 / 3).
		assertEquals(3, v.length);
		double[] ll = xform.xyToLatLon(3.5 / 4, 0.5 / 3);
		// z is sin(lat), atan2(y, x) is lon, and the three components have unit length.
		assertEquals(Math.sin(ll[0]), v[0][3][2], 1e-12);
		assertEquals(ll[1], Math.atan2(v[0][3][1], v[0][3][0]), 1e-12);
		assertEquals(1, v[0][3][0] * v[0][3][0] + v[0][3][1] * v[0][3][1] + v[0][3][2] * v[0][3][2], 1e-12);
	}

	public void testUnnamedPointsNumberedAndTooFewLeaveItInvalid() {
		// Row i sets column 5 to 0.01 * i², read back as lon (row 8: 0.64), and column 7 to the
		// mode.
		double[][] data = new double[9][10];
		for (int i = 0; i < 9; i++) {
			data[i][0] = 0.1 * i;
			data[i][5] = 0.01 * i * i;
			data[i][7] = FeatureTransform.MODE_FIT;
		}
		GMDSFetcher gmds = new GMDSFetcher(null, 0, cache.getPath());
		// The raw array carries no names, so the points are expected to be named point_0 to
		// point_8.
		gmds.writeToCache(new GMDSSignal(new GMDSSignalDesc(351, "AUG", "Transform/pointData"), data));
		FeatureTransformCubic xform = new FeatureTransformCubic(new GMDSFetcher(null, 0, cache.getPath()), "AUG", 351);
		assertEquals(9, xform.getPoints().size());
		assertEquals("point_8", xform.getPoints().get(8).name);
		assertEquals(0.64, xform.getPoints().get(8).lon, 1e-12);
		// These nine MODE_FIT points leave the transform invalid, where the first test's sixteen
		// made it valid.
		assertFalse(xform.isValid());
	}
}

/*
 * Keeps a list of named calibration points, each holding image coordinates, a 3D position,
 * longitude/latitude angles, a mode and R/Z values. These are packed into a ten-entry row. The
 * list is written to GMDS as two signals, a name array and a data matrix, and read back the same
 * way. Subclasses supply the lat/lon to x/y mapping and the validity check.
 */
package ralteVia.proc.transform;

import descriptors.gmds.GMDSSignalDesc;

import java.util.ArrayList;

import mds.GMDSFetcher;

import signals.gmds.GMDSSignal;

public abstract class FeatureTransform {

	/**
	 * Column indices into a point's data row, shared by the array constructor, toArray and
	 * setField; nSIGEntries is the row length.
	 */
	private static final int SIG_IMG_X = 0;
	private static final int SIG_IMG_Y = 1;
	private static final int SIG_3D_X = 2;
	private static final int SIG_3D_Y = 3;
	private static final int SIG_3D_Z = 4;
	private static final int SIG_ANG_LON = 5;
	private static final int SIG_ANG_LAT = 6;
	private static final int SIG_EN = 7;
	private static final int SIG_BI_R = 8;
	private static final int SIG_BI_Z = 9;
	private static final int nSIGEntries = 10;
	
	/**
	 * Indexed by the MODE_ values, so pointTypeNames[MODE_BACK_TRANSLATE] is "No fit".
	 */
	public static final String[] pointTypeNames = new String[]
		{
			"Ignore",
			"Cubic fit",
			"Linear+Cubic fit",
			"No fit",
			"View pos", 
			"Limit",
		};
	public static final int MODE_IGNORE = 0;
	public static final int MODE_FIT = 1;
	public static final int MODE_FIT_AND_MATRIX = 2;
	public static final int MODE_BACK_TRANSLATE = 3;
	public static final int MODE_VIEW = 4;
	public static final int MODE_LIMIT = 5;
	
	public static class Point
	{
		public String name;
		public double imgX, imgY;
		public double x, y, z;
		public double lat, lon;
		public double R, Z;
		public int mode = MODE_IGNORE;
		
		public Point(String name)
		{
			this.name = name;
		}
		/**
		 * data needs at least nSIGEntries entries; the stored mode is truncated to an int.
		 */
		public Point(String name, double[] data)
		{
			this.name = name;
			imgX = data[SIG_IMG_X];
			imgY = data[SIG_IMG_Y];
			x = data[SIG_3D_X];
			y = data[SIG_3D_Y];
			z = data[SIG_3D_Z];
			lon = data[SIG_ANG_LON];
			lat = data[SIG_ANG_LAT];
			mode = (int) data[SIG_EN];
			R = data[SIG_BI_R];
			Z = data[SIG_BI_Z];
			
			// An imgX above 1 is taken as pixels and scaled to 0..1, so (160, 120) becomes (0.5,
			// 0.5). imgY is only rescaled when imgX exceeds 1.
			if(imgX > 1)
			{
				imgX /= 320;
				imgY /= 240;		//Crude way to renormalise
			}
		}
		public double[] toArray()
		{
			double[] data = new double[nSIGEntries];
			data[SIG_IMG_X] = imgX;
			data[SIG_IMG_Y] = imgY;
			data[SIG_3D_X] = x;
			data[SIG_3D_Y] = y;
			data[SIG_3D_Z] = z;
			data[SIG_ANG_LON] = lon;
			data[SIG_ANG_LAT] = lat;
			data[SIG_EN] = mode;
			data[SIG_BI_R] = R;
			data[SIG_BI_Z] = Z;
			return data;
		}
		public double[] getPosXYZ()
		{
			return new double[]{x, y, z};
		}
		/**
		 * An index outside the SIG_ columns leaves the point unchanged.
		 */
		public void setField(int col, double val)
		{
			switch(col)
			{
			case SIG_IMG_X: imgX = val;break;
			case SIG_IMG_Y: imgY = val;break;
			case SIG_3D_X: x = val;break;
			case SIG_3D_Y: y = val;break;
			case SIG_3D_Z: z = val;break;
			case SIG_ANG_LON: lon = val;break;
			case SIG_ANG_LAT: lat = val;break;
			case SIG_EN: mode = (int) val;break;
			case SIG_BI_R: R = val;break;
			case SIG_BI_Z: Z = val;break;
			}
		}
		/**
		 * Only MODE_FIT and MODE_FIT_AND_MATRIX points take part in fitting.
		 */
		public boolean includeInFit()
		{
			if(mode != MODE_FIT && mode != MODE_FIT_AND_MATRIX)
				return false;
			return true;
		}
	}
	
	protected ArrayList<Point> points;
	
	public FeatureTransform()
	{
		points = new ArrayList<Point>();
	}
	public ArrayList<Point> getPoints()
	{
		return points;
	}
	/**
	 * Gives the first point with this name, or null. name must be non-null because equals is
	 * called on it.
	 */
	public Point getPointByName(String name)
	{
		for(Point p: points)
			if(name.equals(p.name))
				return p;
		return null;
	}
	/**
	 * Uses the first MODE_VIEW point and returns a new array holding its position.
	 */
	public double[] getViewPosition()
	{
		for(Point p: points)
			if(p.mode == MODE_VIEW)
				return p.getPosXYZ();
		return null;	//View loc was not set
	}
	public void saveToSignal(GMDSFetcher gmds, String experiment, int pulse)
	{
		savePoints(gmds, experiment, pulse);
	}
	
	/** Write the parameters of this transform to GMDS*/
	public void savePoints(GMDSFetcher gmds, String experiment, int pulse)
	{
		// Both arrays are filled in list order, so row i of pointData belongs to pointNames[i].
		String[] pointNames = new String[points.size()];
		double[][] pointData = new double[points.size()][];
		int i = 0;
		for(Point p: points)
		{
			pointNames[i] = p.name;
			pointData[i] = p.toArray();
			i++;
		}
		GMDSSignalDesc sigDesc = new GMDSSignalDesc(pulse, experiment, "Transform/pointNames");
		
		GMDSSignal sig = new GMDSSignal(sigDesc, pointNames);
		gmds.writeToCache(sig);
		sigDesc = new GMDSSignalDesc(pulse, experiment, "Transform/pointData");
		sig = new GMDSSignal(sigDesc, pointData);
		gmds.writeToCache(sig);
	}
	
	/**Create a transform loading from GMDS*/
	public FeatureTransform(GMDSFetcher gmds, String experiment, int pulse)
	{
		this.points = new ArrayList<Point>();
		loadPoints(gmds, experiment, pulse);
	}
	
	/**
	 * Load the parameters of this transform from GMDS
	 */
	public void loadPoints(GMDSFetcher gmds, String experiment, int pulse)
	{
		// The list is emptied before fetching, so an exception while reading pointData leaves it
		// empty.
		points.clear();
		String[] pointNames = null;
		double[][] pointData = null;
		GMDSSignalDesc sigDesc = new GMDSSignalDesc(pulse, experiment, "Transform/pointData");
		GMDSSignal sig = (GMDSSignal) gmds.getSig(sigDesc);
		pointData = (double[][]) sig.get2DData();
		
		//Old data may not have names
		try{
			sigDesc = new GMDSSignalDesc(pulse, experiment, "Transform/pointNames");
			GMDSSignal sig2 = (GMDSSignal) gmds.getSig(sigDesc);
			pointNames = (String[]) sig2.get1DData();
		}catch(RuntimeException e){
			pointNames = new String[pointData.length];
			for(int i = 0; i < pointNames.length; i++)
				pointNames[i] = "point_" + i;
		}
		// Iterates over the names, so pointData must have at least as many rows as there are
		// names.
		for(int i = 0; i < pointNames.length; i++)
		{
			points.add(new Point(pointNames[i], pointData[i]));
		}
	}
	
	public abstract double[] latlonToXY(double lat, double lon);
	public abstract double[] xyToLatLon(double x, double y);
	public abstract boolean isValid();
}

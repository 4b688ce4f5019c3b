package ipp.imse.fusionOptics.mse;

import garlenex.Algorithms;

import binaryMatrixFile.AsciiMatrixFile;

import fusionOptics.MinervaOpticsSettings;
import fusionOptics.Util;
import fusionOptics.interfaces.NullInterface;
import fusionOptics.optics.Box;
import fusionOptics.surfaces.Cylinder;
import fusionOptics.types.Element;
import fusionOptics.types.Optic;

import net.jafama.FastMath;

import java.util.LinkedList;
import java.util.List;

import lanvaVio.StatusOutput;

/**
 * This class builds and supplies a model of the MSE lines of sight for AUG from FARO measurement data
 */
public class AugMseFaroData
{
	/**
	 * Width of each line of sight in metres; getPoints samples a disc of this diameter across
	 * every fibre's sight line.
	 */
	private double losDiameter = 0.03;
	
	private double[][] data;
	private double[] cameraUpVec;
	private double hFov = 0.0, vFov = 0.0;
	private double[] cameraPos;
	private double[] cameraViewVec;
	private int nChans;
	private int[] nFibres;
	private double[][][] A; // fibre up side points
	private double[][][] B; // fibre down side points
	private double[][][] u; // unit vectors of the fibres
	
	
	public AugMseFaroData()
	{
		// Columns are read as data[column][row]: column 0 is the 1-based channel, 1 the 1-based
		// fibre, 2 to 4 point A and 5 to 7 point B.
		data = AsciiMatrixFile.mustLoad( MinervaOpticsSettings.getMinervaSourcePath() + "/minerva-aug/data/mse-los-faro-nov2013.txt" ,
			true);
		
		// Channels are taken as numbered 1..max; a number absent from the file leaves that channel
		// with zero fibres.
		nChans = (int) Algorithms.max( data[0] );
		nFibres = new int[nChans];
		
		for ( int i = 0; i < data[0].length ; i++ )
		{
			nFibres[ (int) data[0][i] - 1 ] ++;
		}
		
		A = new double[nChans][][];
		B = new double[nChans][][];
		u = new double[nChans][][];
		for ( int ch = 0; ch < nChans ; ch++ )
		{
			A[ch] = new double[ nFibres[ch] ][];
			B[ch] = new double[ nFibres[ch] ][];
			u[ch] = new double[ nFibres[ch] ][];
		}
		
		
		
		for ( int i = 0 ; i < data[0].length ; i++ )
		{
			// Each channel's fibre numbers must run 1..count once each: a duplicate leaves another
			// slot null, and a number above the count throws.
			int ch = (int) data[0][i] - 1;
			int f = (int) data[1][i] - 1;
			A[ch][f] = new double[] { data[2][i], data[3][i], data[4][i] };
			B[ch][f] = new double[] { data[5][i], data[6][i], data[7][i] };
			// u points from A towards B; the sight lines used below run along its negative.
			u[ch][f] = Util.reNorm(Util.minus(B[ch][f], A[ch][f])); 
		}
		
		// Needs A, u and nFibres filled, so it must stay after the loops above.
		calcFAROConvergencePoint();
	}
	
	public Optic makeCylds()
	{
		return makeCylds( 3.0 );
	}
	
	public Optic makeCylds( double length )
	{
		double diameter = 1.0e-3;
		LinkedList<Element> cylds = new LinkedList<Element>();
		double[] u;
		double l;
		Cylinder cyld;
		
		for ( int i = 0 ; i < data[0].length ; i++ )
		{
			u = Util.minus(new double[] { data[2][i], data[3][i], data[4][i] }, new double[] { data[5][i], data[6][i],
					data[7][i] });
			l = length * Util.length(u);
			u = Util.reNorm(u);
			
			cyld = new Cylinder( "ch" + (int) data[0][i] + "_fibre" + (int) data[1][i],
					new double[] { (data[2][i] + data[5][i]) / 2.0, (data[3][i] + data[6][i]) / 2.0,
							(data[4][i] + data[7][i]) / 2.0 }, u, diameter / 2.0, l, NullInterface.ideal() );
			cyld.setDrawingDetails( 6, 5 );
			cylds.add( cyld );
		}
		
		return new Optic( "faroCylds", cylds );
	}
	
	
	/**
	 * up vector used for the viewing plane of the MSE LOS points
	 * 
	 * @return up vector to match up the MSE LOS points correctly in a view
	 */
	public double[] getCameraUpVec()
	{
		return cameraUpVec;
	}
	
	
	public double getHorizFieldOfView()
	{
		return hFov;
	}
	
	
	public double getVertFieldOfView()
	{
		return vFov;
	}
	
	
	public double[] getCameraPos()
	{
		return cameraPos;
	}
	
	
	public double[] getCameraViewVec()
	{
		return cameraViewVec;
	}
	
	
	private void calcFAROConvergencePoint()
	{
		cameraPos = new double[3];
		cameraViewVec = new double[3];
		
		int nD = data[0].length;
		int n = 0;
		double s;
		
		// The camera position is the mean, over every ordered pair of distinct fibres, of the
		// point on the first fibre's line nearest the second's. With a single fibre n stays 0 and
		// the position becomes NaN.
		for ( int chA = 0; chA < nChans ; chA++ )
		{
			for ( int fA = 0 ; fA < nFibres[chA] ; fA++ )
			{
				for ( int chB = 0; chB < nChans ; chB++ )
				{
					for ( int fB = 0 ; fB < nFibres[chB] ; fB++ )
					{
						if ( chA != chB || fA != fB )
						{
							s = Algorithms.pointOnLineNearestAnotherLine(A[chA][fA], u[chA][fA], A[chB][fB], u[chB][fB]);
							
							cameraPos[0] += A[chA][fA][0] + s * u[chA][fA][0];
							cameraPos[1] += A[chA][fA][1] + s * u[chA][fA][1];
							cameraPos[2] += A[chA][fA][2] + s * u[chA][fA][2];
							n++;
						}
					}
				}
				cameraViewVec[0] += u[chA][fA][0];
				cameraViewVec[1] += u[chA][fA][1];
				cameraViewVec[2] += u[chA][fA][2];
			}
		}
		
		cameraPos[0] /= n;
		cameraPos[1] /= n;
		cameraPos[2] /= n;
		
		// Negating the mean of u points the view from B towards A. The sum is renormalised next,
		// so only the sign of the divisor matters.
		cameraViewVec[0] /= -nD;
		cameraViewVec[1] /= -nD;
		cameraViewVec[2] /= -nD;
		
		cameraViewVec = Util.reNorm(cameraViewVec);
		
		// Horizontal is taken perpendicular to z, so the view must not lie along z, or the up
		// vector is undefined.
		double[] rightVec = Util.reNorm( Util.cross( cameraViewVec, new double[] { 0.0, 0.0, 1.0 } ) );
		
		cameraUpVec = Util.reNorm( Util.cross( rightVec, cameraViewVec ) );
		
		double h, v;
		
		for ( int chA = 0; chA < nChans ; chA++ )
		{
			for ( int fA = 0 ; fA < nFibres[chA] ; fA++ )
			{
				
				v = Util.dot( u[chA][fA], cameraUpVec );
				h = Util.dot( u[chA][fA], rightVec );
				
				// Only positive components count, starting from 0; the field of view is twice the
				// widest half-angle. A largest component of 0.1 gives 2·asin(0.1) ≈ 0.2003 rad.
				if ( v > vFov )
				{
					vFov = v;
				}
				if ( h > hFov )
				{
					hFov = h;
				}
			}
		}
		
		vFov = 2.0 * Math.asin(vFov);
		hFov = 2.0 * Math.asin(hFov);
	}
	
	
	/**
	 * Public, and every getPoints call appends one 1 mm box per sample point; it is never cleared
	 * here.
	 */
	public List<Element> intBoxes = new LinkedList<Element>();
	
	/**
	 * sends back a 3d grid of LOS points with respect to the input beam
	 * 
	 * @param maxD max displacement between LOS points
	 * @param beamStart start point of the beam
	 * @param beamDir direction of the beam
	 * @param beamDiameter diameter of the beam
	 * @param singleFibre index of the only fibre to use, or negative for all fibres
	 * @return double[chord number][][]
	 *         	[0][0-2][points] for all 3 dimensions of all points in the grid 
	 *         	[1][i][3] unit vecs for the LOS direction for each point in the grid
	 *         	[2][i][3] unit vecs for the LOS up direction for each point in the grid
	 */
	public double[][][][] getPoints( double maxD, double[] beamStart, double[] beamDir, double beamDiameter,
			int singleFibre )
	{
		// Samples per side across the sight-line disc, truncated. maxD 0.004 gives 7.5 → 7,
		// offsets -0.015 to +0.009 in 0.004 steps. At least one sample, at the centre.
		int nW = (int) ( losDiameter / maxD );
		if ( nW <= 0 )
		{
			nW = 1;
		}
		
		double[][][][] ret = new double[nChans][][][];
		
		double[] losVec;
		double[] losUp;
		double[] losRight;
		double[] actualLOS;
		double[] actualRight;
		double[] actualUp;
		
		int nS;
		
		double[] pos;
		
		StatusOutput stat = new StatusOutput( AugMseFaroData.class, nChans * nFibres[0] );
		
		for ( int ch = 0 ; ch < nChans ; ch++ )
		{
			LinkedList<double[]> posList = new LinkedList<double[]>();
			LinkedList<double[]> losList = new LinkedList<double[]>();
			LinkedList<double[]> upList = new LinkedList<double[]>();
			
			for ( int f = 0 ; f < nFibres[ch] ; f++ )
			{
				// singleFibre is a 0-based index applied in every channel; beyond a channel's
				// count that channel returns empty arrays.
				if ( singleFibre >= 0 && f != singleFibre )
				{
					continue;
				}
				
				losVec = Util.reNorm( new double[] { -u[ch][f][0], -u[ch][f][1], -u[ch][f][2] } );
				
				losUp = Util.createPerp( losVec );
				losRight = Util.cross( losVec, losUp );
				
				// Distance along the sight line from A to its point nearest the beam axis; samples
				// along the line span the beam diameter around it.
				double s0 = Algorithms.pointOnLineNearestAnotherLine( A[ch][f], losVec, beamStart, beamDir );
				
				nS = (int) ( beamDiameter / maxD );
				if ( nS <= 0 )
				{
					nS = 1;
				}
				
				for ( int iS = 0 ; iS < nS ; iS++ )
				{
					double s = ( nS == 1 ? s0 : s0 - beamDiameter / 2.0 + iS * maxD );
					
					for ( int iQ = 0 ; iQ < nW ; iQ++ )
					{
						double q = ( nW == 1 ? 0.0 : -losDiameter / 2.0 + iQ * maxD );
						for ( int iR = 0 ; iR < nW ; iR++ )
						{
							double r = ( nW == 1 ? 0.0 : -losDiameter / 2.0 + iR * maxD );
							
							// Drops square-grid corners outside the sight-line circle.
							if ( q * q + r * r > losDiameter * losDiameter / 4.0 )
							{
								continue;
							}
							
							pos = new double[] {
									A[ch][f][0] + s * losVec[0] + q * losUp[0] + r * losRight[0],
									A[ch][f][1] + s * losVec[1] + q * losUp[1] + r * losRight[1],
									A[ch][f][2] + s * losVec[2] + q * losUp[2] + r * losRight[2] };
							
							posList.add( pos );
							
							// Direction and up of each point come from the convergence point, not
							// the fibre axis, so they vary across the sample disc.
							actualLOS = Util.reNorm( Util.minus( pos, cameraPos ) );
							actualRight = Util.reNorm( Util.cross( actualLOS, new double[] { 0.0, 0.0, 1.0 } ) );
							actualUp = Util.reNorm( Util.cross( actualRight, actualLOS ) );
							
							losList.add( actualLOS );
							upList.add( actualUp );
							
							intBoxes.add( new Box( "ch" + ch + "_f" + f + "_s" + iS + "_q" + iQ + "_r" + iR, pos, 1.0e-3,
									1.0e-3, 1.0e-3, null, NullInterface.ideal() ) );
						}
					}
					
					stat.doStatus(ch * nFibres[0] + f);
				}
			}
			
			// ret[ch][0] is [3][points] by component, while [1] and [2] are [points][3]; all
			// follow posList order.
			ret[ch] = new double[3][][];
			ret[ch][0] = new double[3][posList.size()];
			ret[ch][1] = new double[posList.size()][];
			ret[ch][2] = new double[posList.size()][];
			
			int i = 0;
			for ( double[] p : posList )
			{
				ret[ch][0][0][i] = p[0];
				ret[ch][0][1][i] = p[1];
				ret[ch][0][2][i] = p[2];
				
				// losList and upList were filled in step with posList, so polling here keeps
				// entries matched.
				ret[ch][1][i] = losList.poll();
				ret[ch][2][i] = upList.poll();
				
				i++;
			}
		}
		
		return ret;
	}
	
	
	/**
	 * calculate the closest point of approach of all the MSE LOS points to an input line
	 * 
	 * @param beamStart start point of the line
	 * @param beamDir direction of the line
	 * @return double[chord number][fibre] for r, phi, x, y, z coordinates of the closest test points
	 */
	public double[][][] getBeamClosestApproaches( double[] beamStart, double[] beamDir )
	{
		
		double[][][] ret = new double[nChans][][];
		
		double[] losVec;
		double s;
		double[] pos;
		
		for ( int ch = 0 ; ch < nChans ; ch++ )
		{
			ret[ch] = new double[nFibres[ch]][5];
			
			for ( int f = 0 ; f < nFibres[ch] ; f++ )
			{
				losVec = Util.reNorm( new double[] { -u[ch][f][0], -u[ch][f][1], -u[ch][f][2] } );
				
				// Uses the fibre line itself, not directions from the camera position as getPoints
				// does.
				s = Algorithms.pointOnLineNearestAnotherLine( A[ch][f], losVec, beamStart, beamDir );
				
				pos = new double[] { A[ch][f][0] + s * losVec[0],
						A[ch][f][1] + s * losVec[1],
						A[ch][f][2] + s * losVec[2] };
				
				// Radius about the z axis; azimuth from atan2 lies in (-π, π].
				ret[ch][f][0] = FastMath.sqrt(pos[0] * pos[0] + pos[1] * pos[1]); // r, this is radial position of the   TEST  point
				ret[ch][f][1] = FastMath.atan2(pos[1], pos[0]); //  φ
				ret[ch][f][2] = pos[0]; // x, Cartesian coordinates
				ret[ch][f][3] = pos[1]; // y
				ret[ch][f][4] = pos[2]; // z
			}
		}
		
		return ret;
	}
	
	
	/**
	 * get unitvectors
	 * @return vector of unit vectors
	 */
	public double[][][] getUnitVecs()
	{
		// Returns the internal arrays; changes made by callers alter this object.
		return u;
	}
	
	
	/**
	 * get top of the MSE fibre position
	 * @return position of the top of the MSE fibre
	 */
	public double[][][] getPosA()
	{
		return A;
	}

	/**
	 * get bottom position of the fibre at the vacuum boundary
	 * @return beginning of the fibre at the vacuum boundary
	 */
	public double[][][] getPosB()
	{
		return B;
	}
}

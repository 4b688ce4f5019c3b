package ipp.imse.fusionOptics.apps.imse;

import static fusionOptics.Util.cross;
import static fusionOptics.Util.length;
import static fusionOptics.Util.minus;
import static fusionOptics.Util.mul;
import static fusionOptics.Util.plus;
import static fusionOptics.Util.reNorm;
import static fusionOptics.types.Pol.projectToPlanesView;

import binaryMatrixFile.BinaryMatrixWriter;

import fusionOptics.MinervaOpticsSettings;
import fusionOptics.drawing.VRMLDrawer;
import fusionOptics.interfaces.IsoIsoInterface;
import fusionOptics.surfaces.Plane;
import fusionOptics.tracer.Tracer;
import fusionOptics.types.Element;
import fusionOptics.types.Intersection;
import fusionOptics.types.Pol;
import fusionOptics.types.RaySegment;

import ralteVia.proc.transform.FeatureTransformCubic;

import ipp.imse.fusionOptics.imse.IMSEOptics135_50_rescaled;
import ipp.imse.fusionOptics.mse.AugMSESystem;

import net.jafama.FastMath;

import java.util.List;

import mds.GMDSFetcher;

import midaRen.MidaRen;

import lanvaVio.RandomManager;
import lanvaVio.SettingsManager;
import lanvaVio.StatusOutput;

/**
 * Which way is up? Traces single rays from a grid of start positions around the beam towards the view point
 * and writes the final polarisation angle for a set of magnetic field pitch angles.
 */
public class WhichWayIsUpForProc
{
  /** General output path*/
  private static final String outPath = MinervaOpticsSettings.getAppsOutputPath() + "/rayTracing/augImse/whichWayIsUpGrid/";
  private static final int nRaysDraw = 1;

  /** Minimum intensity for ray tracing */
  public static double minIntensity = .01;

  /** Whether to trace reflected rays */
  public static boolean traceReflections = false;

  private static final double svgRayWidth = 1e-4, svgOpticWidth = 3e-4;

  // start-related globals
  private static AugMSESystem sys = new AugMSESystem(new IMSEOptics135_50_rescaled());
  private static final int pulse = 351;
  private static int beamIdx = AugMSESystem.BEAM_Q3;
  private static Plane imagePlane = sys.imseOptics.ccd;
  private static Plane polarisationPlane = sys.imseOptics.plate1;
  private static Element initRaysTarget = sys.mainMirror;
  private static final double wavelen = 653e-9;
  private static final double[] globaUp = new double[] { 0, 0, 1 };

  // pitch-related globals
  private static final double maxPitch = 14 * Math.PI / 180;
  private static final int nPitch = 7;

  // start position grid (m): u along the beam, a and b across it

  /** Start of grid along the beam */
  private static final double u0 = .26;
  /** End of grid along the beam */
  private static final double u1 = .82;
  /**
   * Along the beam 0.56/55 ≈ 0.0102 m steps. Across the beam (nA, nB = 31) the step is 0.30/30 =
   * 0.01 m. That gives 56 × 31 × 31 = 53816 rays and seven output rows per ray.
   */
  private static final int nU = 56;
  /** Start of grid along axis A */
  private static final double a0 = -.15;
  /** End of grid along axis A */
  private static final double a1 = .15;
  private static final int nA = 31;
  /** Start of grid along axis B */
  private static final double b0 = -.15;
  /** End of grid along axis B */
  private static final double b1 = .15;
  private static final int nB = 31;

  public static void main(String[] args)
  {
    // Run as an instance so that vrmlOut and targetPos are fields shared with getFinalAngles.
    new WhichWayIsUpForProc().run();
  }

  private VRMLDrawer vrmlOut;
  /** View point towards which all rays are traced */
  private double[] targetPos;

  private void run()
  {
    sys.setupForPulse(pulse);
    // The view point name below contains this hash, so the printed value identifies which
    // transform point is looked up.
    System.out.println("optics hash: " + sys.hashCode());
    sys.mirrorBox.protectionCoverFront.setInterface(IsoIsoInterface.ideal());
    sys.mirrorBox.protectionCoverBack.setInterface(IsoIsoInterface.ideal());

    vrmlOut = new VRMLDrawer(outPath + "/pictures.vrml");
    if (vrmlOut != null)
    {
      vrmlOut.setSmallLineLength(.002);
      vrmlOut.setDrawPolarisationFrames(true);
      vrmlOut.addVRML(AugMSESystem.vrmlScaleToAUGDDD);
      vrmlOut.setSkipRays(7);
    }

    // view point position from the feature transform matched to this optics setup
    String serverID = SettingsManager.defaultGlobal().getProperty("ralteVia.cis.gmdsServerID", "pccis");
    GMDSFetcher gmds = GMDSFetcher.defaultInstance(serverID);
    FeatureTransformCubic xform = new FeatureTransformCubic(gmds, "AUG", pulse);
    String viewPointName = "view (TransformMatch-" + sys.hashCode() + ")";
    targetPos = xform.getPointByName(viewPointName).getPosXYZ();

    // There are 15 columns: iU, iA, iB, iP, u, a, b, lon, lat, depth, three startPos components,
    // pitch and psi.
    BinaryMatrixWriter out = new BinaryMatrixWriter(outPath + "/out.bin", 15);

    int nPoints = nU * nA * nB;

    double[] U = sys.nbiUnitAll[beamIdx];
    // B is horizontal and across the beam. A = B × U is the across-beam direction nearest to
    // vertical. For a unit, non-vertical U the three are orthonormal.
    double[] B = reNorm(cross(U, globaUp));
    double[] A = reNorm(cross(B, U));
    StatusOutput stat = new StatusOutput(WhichWayIsUpForProc.class, nPoints);

    for (int iU = 0; iU < nU; iU++)
    {
      double u = u0 + (u1 - u0) * iU / (nU - 1);
      for (int iA = 0; iA < nA; iA++)
      {
        double a = a0 + (a1 - a0) * iA / (nA - 1);
        for (int iB = 0; iB < nB; iB++)
        {
          double b = b0 + (b1 - b0) * iB / (nB - 1);

          // Beam start + u along the beam + a and b across it, all in metres.
          double[] startPos = new double[] { sys.nbiStartAll[beamIdx][0] + u * U[0] + a * A[0] + b * B[0],
              sys.nbiStartAll[beamIdx][1] + u * U[1] + a * A[1] + b * B[1],
              sys.nbiStartAll[beamIdx][2] + u * U[2] + a * A[2] + b * B[2] };
          double[] psi = getFinalAngles(startPos);

          // direction and distance of the start position as seen from the view point
          double[] losVec = minus(startPos, targetPos);
          double depth = length(losVec);
          losVec = reNorm(losVec);
          // Elevation and azimuth in radians of the start position as seen from the view point,
          // with depth its distance.
          double lat = FastMath.asin(losVec[2]), lon = FastMath.atan2(losVec[1], losVec[0]);

          for (int iP = 0; iP < nPitch; iP++)
          {
            double pitch = iP * maxPitch / (nPitch - 1);
            // The same traced ray supplies every pitch row. Only pitch and psi change between
            // them.
            out.writeRow(iU, iA, iB, iP, u, a, b, lon, lat, depth, startPos, pitch, psi[iP]);
          }

          // Flattened index, matching the nPoints total.
          stat.doStatus((iU * nA + iA) * nB + iB);
        }
      }
    }

    out.close();

    stat.done();

    if (vrmlOut != null)
    {
      vrmlOut.drawOptic(sys);
      vrmlOut.addVRML("}");
      vrmlOut.destroy();
    }
  }

  /**
   * Traces a ray from startPos towards the view point and returns the polarisation angle at the polarisation plane
   * for each pitch angle, or NaN if the ray doesn't reach it.
   */
  private double[] getFinalAngles(double[] startPos)
  {
    double[] Bphi = reNorm(cross(startPos, globaUp));
    double[] Btheta = reNorm(cross(sys.nbiUnitAll[beamIdx], Bphi));

    Pol.recoverAll();

    RaySegment ray = new RaySegment();
    ray.wavelength = wavelen;
    ray.startPos = startPos.clone();
    // A single deterministic ray aimed straight at the view point, instead of a random bundle.
    ray.dir = reNorm(minus(targetPos, startPos));

    ray.length = Double.POSITIVE_INFINITY;
    // A normalised triple of standard normal draws gives a random direction for the initial
    // reference frame.
    ray.up = reNorm(
        new double[] { RandomManager.instance().nextNormal(0, 1), RandomManager.instance().nextNormal(0, 1), RandomManager.instance().nextNormal(0, 1) });
    ray.E0 = new double[nPitch][4];
    for (int iP = 0; iP < nPitch; iP++)
    {
      double alpha = iP * maxPitch / (nPitch - 1);
      double[] B = plus(mul(Bphi, FastMath.cos(alpha)), new double[] { 0, 0, -FastMath.sin(alpha) });
      double[] starkE = reNorm(cross(sys.nbiUnitAll[beamIdx], B));
      // The frame must be turned before E0[iP] is set, so {1,0,0,0} is linear along that pitch's
      // Stark field.
      ray.rotatePolRefFrame(starkE);
      ray.E0[iP] = new double[] { 1, 0, 0, 0 };
    }

    Tracer.trace(sys, ray, 100, minIntensity, traceReflections);
    if (vrmlOut != null)
      vrmlOut.drawRay(ray);

    List<Intersection> hits = ray.getIntersections(imagePlane);
    // Stays all NaN if the ray misses the image plane or never crosses the polarisation plane.
    double[] psi = MidaRen.fillArray(Double.NaN, nPitch);
    if (hits.size() > 0)
    {
      if (vrmlOut != null)
        vrmlOut.drawRay(ray);

      Intersection imgHit = hits.get(0);
      Intersection polHit = imgHit.incidentRay.findFirstEarlierIntersection(polarisationPlane);
      if (polHit == null)
        return psi;

      double[][] Eproj = projectToPlanesView(polHit, false);
      psi = new double[nPitch];
      for (int iP = 0; iP < nPitch; iP++)
        psi[iP] = Pol.psi(Eproj[iP]);
    }
    return psi;
  }
}

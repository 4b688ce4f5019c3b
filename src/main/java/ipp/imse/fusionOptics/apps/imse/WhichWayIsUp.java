/*
 * For each of nPoints major radii along one neutral beam, random rays are fired from the beam
 * point towards the main mirror and traced through the shared static AugMSESystem, retrying until
 * a ray reaches the image plane after crossing the polarisation plane. Each ray carries one
 * polarisation state per field pitch angle, each set along that pitch's Stark field direction.
 * Per-radius sums of psi and chi at the polarisation plane, initial psi and cone angle at a small
 * test square, mirror incidence angle and image position become means and standard deviations.
 * These are written as one binary row per radius after a header row of pitch angles. run mutates
 * sys (pulse setup, camera box, test squares, protection cover interfaces) before tracing.
 */
package ipp.imse.fusionOptics.apps.imse;

import static fusionOptics.Util.cross;
import static fusionOptics.Util.dot;
import static fusionOptics.Util.length;
import static fusionOptics.Util.minus;
import static fusionOptics.Util.mul;
import static fusionOptics.Util.plus;
import static fusionOptics.Util.reNorm;
import static fusionOptics.types.Pol.projectToPlanesView;

import garlenex.Algorithms;

import binaryMatrixFile.BinaryMatrixWriter;

import fusionOptics.MinervaOpticsSettings;
import fusionOptics.drawing.VRMLDrawer;
import fusionOptics.interfaces.IsoIsoInterface;
import fusionOptics.interfaces.IsoIsoStdFresnel;
import fusionOptics.interfaces.NullInterface;
import fusionOptics.optics.Box;
import fusionOptics.surfaces.Plane;
import fusionOptics.surfaces.Square;
import fusionOptics.tracer.Tracer;
import fusionOptics.types.Element;
import fusionOptics.types.Intersection;
import fusionOptics.types.Optic;
import fusionOptics.types.Pol;
import fusionOptics.types.RaySegment;

import ipp.imse.fusionOptics.imse.IMSEOptics135_50_rescaled;
import ipp.imse.fusionOptics.mse.AugMSESystem;
import ipp.imse.fusionOptics.mse.AugMseFaroData;

import net.jafama.FastMath;

import java.util.List;

import lanvaVio.ColorMaps;
import lanvaVio.StatusOutput;

/**
 * Which way is up? Traces random rays from points along the beam at a range of major radii through the optics
 * to the image plane, and records the final polarisation angles for a scan of magnetic field pitch angles.
 */
public class WhichWayIsUp
{
  private static final String outPath = MinervaOpticsSettings.getAppsOutputPath() + "/rayTracing/augImse/whichWayIsUp/";
  private static final int nRays = 1000;
  private static final int nRaysDraw = 1;

  /**
   * Major radius range scanned; point j uses R = R0 + (R1 - R0) * j / (nPoints - 1), so j = 12
   * gives 1.5 + 0.7 * 12 / 24 = 1.85.
   */
  private static final double R0 = 1.5, R1 = 2.2;

  /**
   * Also sizes the jet colour map, so each radius gets its own colour in the VRML output.
   */
  private static final int nPoints = 25;

  /** Whether to use Fresnel interfaces on the protection cover */
  public static boolean includeProtectionCoverFresnel = false;

  /** Minimum intensity for ray tracing */
  public static double minIntensity = .01;

  /** Whether to trace reflected rays */
  public static boolean traceReflections = false;

  public static void main(String[] args)
  {
    run();
  }

  /**
   * Shared by the static fields below and mutated by run, so run is meant to be called once per
   * JVM.
   */
  private static AugMSESystem sys = new AugMSESystem(new IMSEOptics135_50_rescaled());
  private static final int pulse = 351;
  private static int beamIdx = AugMSESystem.BEAM_Q3;
  private static Plane imagePlane = sys.imseOptics.ccd;
  private static Plane polarisationPlane = sys.imseOptics.plate1;
  /**
   * Small ideal box at the camera position; its boundary sphere centre is the aim point used to
   * place and orient both test squares.
   */
  private static Optic cameraBox = new Box("camera", new AugMseFaroData().getCameraPos(), .05, .05, .05,
      null, NullInterface.ideal());

  private static Element initRaysTarget = sys.mainMirror;

  private static final double[][] cols = ColorMaps.jet(nPoints);

  private static final double wavelen = 653e-9;

  /**
   * Pitch k is k * maxPitch / (nAngs - 1): k = 0 gives 0 and k = 19 gives 20 degrees, a step of
   * about 1.05 degrees.
   */
  private static final double maxPitch = 20 * Math.PI / 180;

  private static final int nAngs = 20;

  /** Offsets of the psi/chi mean and standard deviation within each angle's block of output columns */
  private static final int PSI_MEAN = 0;
  private static final int PSI_STDEV = 1;
  private static final int CHI_MEAN = 2;
  private static final int CHI_STDEV = 3;

  private static void run()
  {
    // Pulse setup comes before adding elements and changing the protection cover interfaces.
    sys.setupForPulse(pulse);
    sys.addElement(cameraBox);
    sys.mirrorBox.protectionCoverFront.setInterface(includeProtectionCoverFresnel ? IsoIsoStdFresnel.ideal() : IsoIsoInterface.ideal());
    sys.mirrorBox.protectionCoverBack.setInterface(includeProtectionCoverFresnel ? IsoIsoStdFresnel.ideal() : IsoIsoInterface.ideal());

    VRMLDrawer vrmlOut = new VRMLDrawer(outPath + "/rays.vrml");
    vrmlOut.setSmallLineLength(.002);
    vrmlOut.setDrawPolarisationFrames(true);
    vrmlOut.addVRML(AugMSESystem.vrmlScaleToAUGDDD);
    vrmlOut.setSkipRays(9);

    BinaryMatrixWriter angsOut = new BinaryMatrixWriter(outPath + "/polAngs-final-vs-init-BzScan-sigma.bin",
        1 + 2 * 4 + 4 * nAngs); // R; initPsi mean & stdev; mirrorAngs mean & stdev, coneAngle mean & max, imgXMean, imgYMean; psi, stdev, chi, stdev x nAngs
    // Header row: the pitch angle goes in each block's psi-mean slot, zeros elsewhere.
    // writeRow(NaN, row0) prepends NaN in the R column, so row0 needs one entry fewer than a data
    // row.
    double[] row0 = new double[2 * 4 + 4 * nAngs];
    for (int k = 0; k < nAngs; k++)
      row0[2 * 4 + 4 * k] = k * maxPitch / (nAngs - 1);
    angsOut.writeRow(Double.NaN, row0);

    double[] globaUp = new double[] { 0, 0, 1 };
    double midR = 1.85;
    // Parameter along the beam line where it meets the cylinder of radius midR about the z axis;
    // min picks the nearer of the two crossings.
    double midT = Algorithms.min(Algorithms.cylinderLineIntersection(sys.nbiStartAll[beamIdx], sys.nbiUnitAll[beamIdx], new double[] { 0, 0, 0 },
        new double[] { 0, 0, 1 }, midR * midR));
    double[] startCentre = plus(sys.nbiStartAll[beamIdx], mul(sys.nbiUnitAll[beamIdx], midT));
    double[] cPath = minus(cameraBox.getBoundarySphereCentre(), startCentre);
    double[] gtSqN = reNorm(cPath);
    double[] gtSqC = plus(startCentre, mul(gtSqN, 2 * length(cPath) / 3));
    // (n x z) x n equals z - (n.z) n, the global vertical projected into the square's plane, used
    // as the square's up direction.
    double[] gtSqU = reNorm(cross(cross(gtSqN, globaUp), gtSqN));
    Square globalTestSquare = new Square("testSquare", gtSqC, gtSqN, gtSqU, .3, .3, null, null, NullInterface.ideal());
    sys.addElement(globalTestSquare);

    StatusOutput stat = new StatusOutput(WhichWayIsUp.class, (long) nRays * nPoints);
    for (int j = 0; j < nPoints; j++)
    {
      double R = R0 + (R1 - R0) * j / (nPoints - 1);
      double t = Algorithms.min(Algorithms.cylinderLineIntersection(sys.nbiStartAll[beamIdx], sys.nbiUnitAll[beamIdx], new double[] { 0, 0, 0 },
          new double[] { 0, 0, 1 }, R * R));
      double[] startPos = plus(sys.nbiStartAll[beamIdx], mul(sys.nbiUnitAll[beamIdx], t));

      int nAttempts = 0, nHit = 0;
      double initPsiSum = 0, initPsiSqSum = 0, mirrorIncSum = 0, mirrorIncSqSum = 0, coneAngSum = 0, coneAngSqSum = 0, maxConeAng = 0;
      double imgXSum = 0, imgYSum = 0, imgXSqSum = 0, imgYSqSum = 0;
      double pcAngSum = 0;

      // startPos x z is horizontal and perpendicular to the radius, giving the unit toroidal
      // direction at this beam point.
      double[] Bphi = reNorm(cross(startPos, new double[] { 0, 0, 1 }));
      double[] Btheta = reNorm(cross(sys.nbiUnitAll[beamIdx], Bphi));

      // Per pitch: sum of psi, sum of psi squared, sum of chi, sum of chi squared.
      double[][] psiChiSums = new double[nAngs][4];

      double[] bPath = minus(cameraBox.getBoundarySphereCentre(), startPos);
      double[] btSqN = reNorm(bPath);
      // A 5 cm square a third of the way from the beam point to the camera, facing the camera;
      // rays crossing it give the cone angle and initial psi.
      double[] btSqC = plus(startPos, mul(btSqN, 1 * length(bPath) / 3));
      double[] btSqU = reNorm(cross(cross(btSqN, globaUp), btSqN));
      Square bundleTestSquare = new Square("bundleTestSquare", btSqC, btSqN, btSqU, .05, .05, null, null, NullInterface.ideal());
      sys.addElement(bundleTestSquare);

      for (int i = 0; i < nRays - 2; i++)
      {
        // retry until a ray reaches the image plane through the polarisation plane or the attempt
        // limit is exceeded
        while (true)
        {
          stat.doStatus(j * nRays + i);
          Pol.recoverAll();

          RaySegment ray = new RaySegment();
          ray.startPos = startPos.clone();
          ray.dir = Tracer.generateRandomRayTowardSurface(ray.startPos, initRaysTarget);
          ray.length = Double.POSITIVE_INFINITY;
          // dir x z is horizontal and perpendicular to dir; crossing back with dir gives an up
          // vector in the vertical plane containing dir. A vertical dir would give a zero vector
          // to reNorm.
          ray.up = cross(reNorm(cross(ray.dir, globaUp)), ray.dir);

          ray.E0 = new double[nAngs][4];
          for (int k = 0; k < nAngs; k++)
          {
            double alpha = k * maxPitch / (nAngs - 1);
            // Field tilted downward by the pitch: Bphi cos(alpha) minus z sin(alpha), with Stark E
            // along v x B.
            double[] B = plus(mul(Bphi, FastMath.cos(alpha)), new double[] { 0, 0, -FastMath.sin(alpha) });
            double[] starkE = reNorm(cross(sys.nbiUnitAll[beamIdx], B));
            // The reference frame is rotated to this pitch's Stark direction before E0[k] is
            // assigned.
            ray.rotatePolRefFrame(starkE);
            ray.E0[k] = new double[] { 1, 0, 0, 0 };
          }
          ray.wavelength = wavelen;
          Tracer.trace(sys, ray, 100, minIntensity, traceReflections);
          stat.doStatus(j * nRays + i);

          List<Intersection> hits = ray.getIntersections(imagePlane);
          // A ray counts only if it hit the image plane and, walking back along its segments,
          // passed the polarisation plane; otherwise polHit is null and the ray is retried.
          Intersection polHit = hits.size() > 0 ? hits.get(0).incidentRay.findFirstEarlierIntersection(polarisationPlane) : null;
          if (polHit != null)
          {
            if (nHit < nRaysDraw)
              vrmlOut.drawRay(ray, cols[j]);

            Intersection imgHit = hits.get(0);
            // Assumes the image plane is a Square at runtime; gives the hit in its in-plane
            // right/up coordinates.
            double[] planePos = ((Square) imgHit.surface).posXYZToPlaneRU(imgHit.pos);
            double rImgU = planePos[0], rImgV = planePos[1];
            imgXSum += rImgU;
            imgXSqSum += rImgU * rImgU;
            imgYSum += rImgV;
            imgYSqSum += rImgV * rImgV;

            Intersection initHit = imgHit.incidentRay.findFirstEarlierIntersection(bundleTestSquare);
            double coneAng, initPsi;
            // A ray that misses the bundle test square contributes NaN. That NaN carries through
            // the sums and Math.max, so initPsi, coneAngle mean and max for this radius become
            // NaN.
            if (initHit != null)
            {
              // Angle between the ray direction and the square's normal.
              coneAng = FastMath.acos(dot(initHit.incidentRay.dir, ((Plane) initHit.surface).getNormal()));
              double[][] Eproj0 = projectToPlanesView(initHit, false);
              initPsi = Pol.psi(Eproj0[0]);
            }
            else
            {
              coneAng = Double.NaN;
              initPsi = Double.NaN;
            }

            // Eproj has one projected state per pitch angle, in the polarisation plane's view
            // frame.
            double[][] Eproj = projectToPlanesView(polHit, false);
            for (int k = 0; k < nAngs; k++)
            {
              double psi = Pol.psi(Eproj[k]), chi = Pol.chi(Eproj[k]);
              psiChiSums[k][0] += psi;
              psiChiSums[k][1] += psi * psi;
              psiChiSums[k][2] += chi;
              psiChiSums[k][3] += chi * chi;
            }

            Intersection mirrorHit = polHit.incidentRay.findFirstEarlierIntersection(sys.mainMirror);
            // Incidence measured from the normal: a ray antiparallel to the normal gives dot = -1,
            // acos = pi, result 0.
            double mirrorInc = Math.PI - FastMath.acos(dot(mirrorHit.incidentRay.dir, mirrorHit.normal));

            initPsiSum += initPsi;
            initPsiSqSum += initPsi * initPsi;
            mirrorIncSum += mirrorInc;
            mirrorIncSqSum += mirrorInc * mirrorInc;
            coneAngSum += coneAng;
            coneAngSqSum += coneAng * coneAng;
            maxConeAng = Math.max(maxConeAng, coneAng);

            Intersection glassHit = mirrorHit.incidentRay.findFirstEarlierIntersection(sys.mirrorBox.protectionCoverFront);
            double[][] Eprj = projectToPlanesView(glassHit, false);
            // Only pitch index 0 is used for the angle at the protection cover.
            double polAtGlassAng = Pol.psi(Eprj[0]);
            pcAngSum += polAtGlassAng;

            nHit++;
            // Ends the retry loop so the next ray index starts.
            break;
          }
          else
          {
            // nAttempts is counted per radius, not per ray. Once it passes nRays * 100 = 100000,
            // each remaining ray index gets a single attempt and moves on if it fails.
            if (nAttempts > nRays * 100)
              break;
            nAttempts++;
          }
        }

      }

      double[] row = new double[1 + 2 * 4 + 4 * nAngs];
      row[0] = R;
      row[1] = initPsiSum / nHit;
      // Sample standard deviation from running sums: (sum x^2 - (sum x)^2 / n) / (n - 1). For x =
      // 1, 3 this gives (10 - 8) / 1 = 2 and sqrt 1.414. nHit of 0 or 1 gives a non-finite result.
      row[2] = FastMath.sqrt((initPsiSqSum - initPsiSum * initPsiSum / nHit) / (nHit - 1));
      row[3] = mirrorIncSum / nHit;
      row[4] = FastMath.sqrt((mirrorIncSqSum - mirrorIncSum * mirrorIncSum / nHit) / (nHit - 1));
      row[5] = coneAngSum / nHit;
      row[6] = maxConeAng;
      row[7] = imgXSum / nHit;
      row[8] = imgYSum / nHit;
      for (int k = 0; k < nAngs; k++)
      {
        // Block k starts at column 9 + 4k; for k = 2, psi mean is column 17 and chi stdev column
        // 20.
        row[1 + 2 * 4 + 4 * k + PSI_MEAN] = psiChiSums[k][0] / nHit;
        row[1 + 2 * 4 + 4 * k + PSI_STDEV] = FastMath.sqrt((psiChiSums[k][1] - psiChiSums[k][0] * psiChiSums[k][0] / nHit) / (nHit - 1));
        row[1 + 2 * 4 + 4 * k + CHI_MEAN] = psiChiSums[k][2] / nHit;
        row[1 + 2 * 4 + 4 * k + CHI_STDEV] = FastMath.sqrt((psiChiSums[k][3] - psiChiSums[k][2] * psiChiSums[k][2] / nHit) / (nHit - 1));
      }
      angsOut.writeRow(row);

      System.out.println("\n---------------------------------------- " + j + " ----------------------------------------");
      System.out.println(j + "(R=" + R + "):\t" + nAttempts + "\t" + nHit);
      // Printed in degrees; the psi and chi lines show only the zero-pitch block.
      System.out.println("psi vs up at beam = " + row[1] * 180 / Math.PI + " \u00b1 " + row[2] * 180 / Math.PI);
      System.out.println("psi = " + row[1 + 2 * 4 + PSI_MEAN] * 180 / Math.PI + " \u00b1 " + row[1 + 2 * 4 + PSI_STDEV] * 180 / Math.PI);
      System.out.println("chi = " + row[1 + 2 * 4 + CHI_MEAN] * 180 / Math.PI + " \u00b1 " + row[1 + 2 * 4 + CHI_STDEV] * 180 / Math.PI);
      System.out.println("mirror ang = " + row[3] * 180 / Math.PI + " \u00b1 " + row[4] * 180 / Math.PI);
      System.out.println("pol0 at prot glass = " + pcAngSum / nHit * 180 / Math.PI);
    }
    angsOut.close();

    // The optics are drawn after all rays, then the trailing brace is appended before the drawer
    // is destroyed.
    vrmlOut.drawOptic(sys);
    vrmlOut.addVRML("}");
    vrmlOut.destroy();

    stat.done();
  }
}

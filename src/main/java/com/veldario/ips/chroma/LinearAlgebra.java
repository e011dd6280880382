package com.veldario.ips.chroma;

import java.util.Arrays;
import java.util.Random;

/**
 * Least-squares fits of lines and planes. Sums are taken in double around the data mean, so
 * pixel coordinates of a few hundred keep their precision.
 */
public class LinearAlgebra
{
	/**
	 * Fits y = slope * x + offset to the first n points.
	 * 
	 * @param residual if not null, residual[0] receives the RMS of the fit residuals
	 * @return {slope, offset}; when all x are equal the slope is 0 and the offset is the mean of y
	 */
	public static float[] Fit2DLine(float[] x, float[] y, int n, float[] residual)
	{
		double mx = 0, my = 0;
		for( int i = 0; i < n; i++ )
		{
			mx += x[i];
			my += y[i];
		}
		// With n = 0 the means are 0/0, so the whole fit is NaN.
		mx /= n;
		my /= n;
		double sxx = 0, sxy = 0;
		for( int i = 0; i < n; i++ )
		{
			sxx += (x[i] - mx) * (x[i] - mx);
			sxy += (x[i] - mx) * (y[i] - my);
		}
		// sxx is 0 only when every x equals the mean.
		double slope = ( sxx > 0 ) ? sxy / sxx : 0;
		float[] fit = { (float)slope, (float)(my - slope * mx) };
		if( residual != null )
		{
			double ss = 0;
			for( int i = 0; i < n; i++ )
			{
				double r = y[i] - Eval2DLine(fit, x[i]);
				ss += r * r;
			}
			residual[0] = (float)Math.sqrt( ss / n );
		}
		return fit;
	}

	/**
	 * Orthogonal (total least squares) line through the first n points p[k] = {u, v}.
	 * 
	 * @return {a, b, c} with a*u + b*v + c = 0 and a*a + b*b = 1, so a*u + b*v + c is the signed
	 *         distance of (u, v) to the line and c the signed distance of the origin
	 */
	public static float[] Fit2DLineImplicit(float[][] p, int n)
	{
		double mu = 0, mv = 0;
		for( int i = 0; i < n; i++ )
		{
			mu += p[i][0];
			mv += p[i][1];
		}
		mu /= n;
		mv /= n;
		double suu = 0, suv = 0, svv = 0;
		for( int i = 0; i < n; i++ )
		{
			double du = p[i][0] - mu;
			double dv = p[i][1] - mv;
			suu += du * du;
			suv += du * dv;
			svv += dv * dv;
		}
		// The line runs along the major axis of the scatter; its normal is perpendicular to it.
		double theta = 0.5 * Math.atan2( 2 * suv, suu - svv );
		double a = -Math.sin(theta);
		double b = Math.cos(theta);
		// c makes the line pass through the mean point (mu, mv).
		return new float[] { (float)a, (float)b, (float)(-(a * mu + b * mv)) };
	}

	/**
	 * @param fit {slope, offset} as returned by Fit2DLine
	 */
	public static float Eval2DLine(float[] fit, float x)
	{
		return fit[0] * x + fit[1];
	}

	/**
	 * Fits z = a*x + b*y + c to the first n points, pos[k] = {x, y}, z[k] the value.
	 * 
	 * @param residual if not null, residual[0] receives the RMS of the fit residuals (the noise
	 *        of the data around the plane)
	 * @return {a, b, c}; with collinear or coincident positions the plane is flat at the mean
	 */
	public static float[] FitPlane(float[][] pos, float[] z, int n, float[] residual)
	{
		float[] coeff = FitPlane(pos, z, null, n);
		if( residual != null )
		{
			double ss = 0;
			for( int i = 0; i < n; i++ )
			{
				double r = z[i] - EvalPlane(coeff, pos[i][0], pos[i][1]);
				ss += r * r;
			}
			residual[0] = (float)Math.sqrt( ss / n );
		}
		return coeff;
	}

	/**
	 * Plane fit over the points k < n whose use[k] is set (all of them when use is null).
	 */
	private static float[] FitPlane(float[][] pos, float[] z, boolean[] use, int n)
	{
		double mx = 0, my = 0, mz = 0;
		int m = 0;
		for( int i = 0; i < n; i++ )
		{
			if( use != null && !use[i] )
				continue;
			mx += pos[i][0];
			my += pos[i][1];
			mz += z[i];
			m++;
		}
		// If no point is selected, m is 0 and the fit is NaN.
		mx /= m;
		my /= m;
		mz /= m;
		double sxx = 0, sxy = 0, syy = 0, sxz = 0, syz = 0;
		for( int i = 0; i < n; i++ )
		{
			if( use != null && !use[i] )
				continue;
			double dx = pos[i][0] - mx;
			double dy = pos[i][1] - my;
			double dz = z[i] - mz;
			sxx += dx * dx;
			sxy += dx * dy;
			syy += dy * dy;
			sxz += dx * dz;
			syz += dy * dz;
		}
		double det = sxx * syy - sxy * sxy;
		double a = 0, b = 0;
		// The determinant vanishes when the positions are collinear or coincident. The test is
		// relative to the scale of sxx*syy; the 1e-30 keeps the bound positive, so det = 0 still
		// fails it. The plane then stays flat at mz.
		if( det > 1e-9 * (sxx * syy + 1e-30) )
		{
			a = ( sxz * syy - syz * sxy ) / det;
			b = ( syz * sxx - sxz * sxy ) / det;
		}
		return new float[] { (float)a, (float)b, (float)(mz - a * mx - b * my) };
	}

	/**
	 * @param coeff {a, b, c} as returned by FitPlane
	 * @return a*x + b*y + c
	 */
	public static float EvalPlane(float[] coeff, float x, float y)
	{
		return coeff[0] * x + coeff[1] * y + coeff[2];
	}

	/**
	 * Coefficient of determination of the least-squares line y = f(x) over the first n points:
	 * 1 - SSres / SStot.
	 */
	public static float RSquare(float[] x, float[] y, int n)
	{
		float[] fit = Fit2DLine(x, y, n, null);
		double my = 0;
		for( int i = 0; i < n; i++ )
			my += y[i];
		my /= n;
		double ssRes = 0, ssTot = 0;
		for( int i = 0; i < n; i++ )
		{
			double r = y[i] - Eval2DLine(fit, x[i]);
			ssRes += r * r;
			ssTot += (y[i] - my) * (y[i] - my);
		}
		// When all y are equal, ssTot is 0 and the result is NaN or infinite.
		return (float)( 1 - ssRes / ssTot );
	}

	/**
	 * Robust plane fit of im over a window (least trimmed squares). Only pixels with inlier 1
	 * take part. The plane must explain the fraction inlierProp of them: candidate planes
	 * (the plain least-squares plane and nOfTrials planes through three random pixels) are
	 * scored by the sum of their inlierProp smallest squared residuals, and the best one is
	 * refitted on those pixels until the set no longer changes. Last, the plane is refitted on
	 * all the pixels within 2.5 robust sigmas of it. With inlierProp 1 this is the plain
	 * least-squares fit.
	 * 
	 * @param im		  full image, indexed like the window
	 * @param inlier      [window width][window height], 1 for the pixels to fit
	 * @param labels      [window width][window height] or null; where given, the random
	 *                    candidates are drawn from the inliers with a non-zero label (if at
	 *                    least 3), e.g. the low-texture pixels
	 * @param window      {x, y, width, height}; x indexes the first array dimension
	 * @param inlierProp  fraction of the inliers the plane must fit (0..1]
	 * @param nOfTrials   number of random candidate planes
	 * @param residuals   [out] im - plane for every inlier, in the order i over the width, then j
	 *                    over the height; must hold the inlier count
	 * @param sigma       [out] sigma[0] is the robust scale of the final fit: its h-th smallest
	 *                    absolute residual, h = inlierProp of the inliers (with inlierProp 1 the
	 *                    largest one)
	 */
	public static void RobustPlaneFitting(float[][] im, byte[][] inlier, byte[][] labels, int[] window,
			float inlierProp, int nOfTrials, float[] residuals, float[] sigma)
	{
		// The window needs at least one inlier. With none, h is 0 and the final Select reads index
		// -1.
		int n = 0;
		for( int i = 0; i < window[2]; i++ )
			for( int j = 0; j < window[3]; j++ )
				if( inlier[i][j] == 1 )
					n++;
		float[][] pos = new float[n][2];
		float[] z = new float[n];
		int[] pool = new int[n];
		int poolSize = 0;
		int k = 0;
		for( int i = 0; i < window[2]; i++ )
		{
			for( int j = 0; j < window[3]; j++ )
			{
				if( inlier[i][j] != 1 )
					continue;
				// Positions are relative to the window, so the returned plane is in window
				// coordinates.
				pos[k][0] = i;
				pos[k][1] = j;
				z[k] = im[window[0] + i][window[1] + j];
				if( labels == null || labels[i][j] != 0 )
					pool[poolSize++] = k;
				k++;
			}
		}
		// With fewer than 3 labelled inliers, the candidates are drawn from all inliers.
		if( poolSize < 3 )
		{
			for( k = 0; k < n; k++ )
				pool[k] = k;
			poolSize = n;
		}
		// h is at least 3 (enough for a plane) and at most n. Example: n = 100 and inlierProp 0.6
		// give h = 60.
		int h = Math.min( n, Math.max( 3, (int)Math.ceil( inlierProp * n ) ) );

		float[] best = FitPlane(pos, z, null, n);
		double[] sq = new double[n];
		double bestCost = TrimmedCost(best, pos, z, n, h, sq);
		boolean[] use = null;
		// When h equals n, the plain least-squares plane is kept as it is.
		if( h < n )
		{
			// A fixed seed keeps the result of a given window reproducible.
			Random rand = new Random(0);
			use = new boolean[n];
			for( int t = 0; t < nOfTrials && poolSize >= 3; t++ )
			{
				int p0 = pool[rand.nextInt(poolSize)];
				int p1 = pool[rand.nextInt(poolSize)];
				int p2 = pool[rand.nextInt(poolSize)];
				// A draw with a repeated pixel is skipped but still counts as one of the
				// nOfTrials.
				if( p0 == p1 || p0 == p2 || p1 == p2 )
					continue;
				Arrays.fill(use, false);
				use[p0] = use[p1] = use[p2] = true;
				float[] cand = FitPlane(pos, z, use, n);
				double cost = TrimmedCost(cand, pos, z, n, h, sq);
				if( cost < bestCost )
				{
					bestCost = cost;
					best = cand;
				}
			}
			// Concentration steps: refit on the h best-fitting pixels while the cost decreases.
			for( int it = 0; it < 20; it++ )
			{
				double th = TrimmedThreshold(best, pos, z, n, h, sq);
				int m = 0;
				for( k = 0; k < n; k++ )
				{
					// The m < h cap keeps the set at exactly h points when several residuals tie
					// at th.
					use[k] = m < h && sq[k] <= th;
					if( use[k] )
						m++;
				}
				float[] cand = FitPlane(pos, z, use, n);
				double cost = TrimmedCost(cand, pos, z, n, h, sq);
				// The negated test also stops the loop when the cost is NaN.
				if( !(cost < bestCost) )
					break;
				bestCost = cost;
				best = cand;
			}
			// Reweighting: refit on every pixel within 2.5 robust sigmas (1.4826 * median |r|)
			// of the trimmed plane, so that the plane rests on all the pixels that fit it, not
			// on the best inlierProp of them only.
			TrimmedThreshold(best, pos, z, n, h, sq);
			// (n - 1) / 2 is the lower median of the squared residuals. 1.4826 * median |r|
			// estimates a Gaussian sigma, and the factors are squared to match sq. Example: median
			// |r| 2 keeps pixels with |r| up to about 7.41.
			double cut = 2.5 * 2.5 * 1.4826 * 1.4826 * Select(sq, n, (n - 1) / 2);
			for( k = 0; k < n; k++ )
				use[k] = sq[k] <= cut;
			best = FitPlane(pos, z, use, n);
		}
		// residuals must hold at least n values, in the same order as pos.
		for( k = 0; k < n; k++ )
			residuals[k] = z[k] - EvalPlane(best, pos[k][0], pos[k][1]);
		sigma[0] = (float)Math.sqrt( TrimmedThreshold(best, pos, z, n, h, sq) );
	}

	/**
	 * Sum of the h smallest squared residuals of the plane; sq receives all squared residuals.
	 */
	private static double TrimmedCost(float[] plane, float[][] pos, float[] z, int n, int h, double[] sq)
	{
		double th = TrimmedThreshold(plane, pos, z, n, h, sq);
		double cost = 0;
		int m = 0;
		// At most h values are summed, so ties at th do not inflate the cost.
		for( int k = 0; k < n && m < h; k++ )
		{
			if( sq[k] <= th )
			{
				cost += sq[k];
				m++;
			}
		}
		return cost;
	}

	/**
	 * Fills sq with the squared residuals and returns the h-th smallest of them.
	 */
	private static double TrimmedThreshold(float[] plane, float[][] pos, float[] z, int n, int h, double[] sq)
	{
		for( int k = 0; k < n; k++ )
		{
			double r = z[k] - EvalPlane(plane, pos[k][0], pos[k][1]);
			sq[k] = r * r;
		}
		return Select(sq, n, h - 1);
	}

	/**
	 * The k-th smallest (from 0) of the first n values, by quickselect on a copy.
	 */
	private static double Select(double[] values, int n, int k)
	{
		// Selection works on a copy so that sq keeps the index order of pos.
		double[] a = Arrays.copyOf(values, n);
		int lo = 0, hi = n - 1;
		while( lo < hi )
		{
			double pivot = a[(lo + hi) >>> 1];
			int i = lo, j = hi;
			while( i <= j )
			{
				while( a[i] < pivot )
					i++;
				while( a[j] > pivot )
					j--;
				if( i <= j )
				{
					double t = a[i];
					a[i++] = a[j];
					a[j--] = t;
				}
			}
			// After partitioning, a[lo..j] <= pivot <= a[i..hi]; when k falls between j and i,
			// a[k] equals the pivot.
			if( k <= j )
				hi = j;
			else if( k >= i )
				lo = i;
			else
				break;
		}
		return a[k];
	}
}

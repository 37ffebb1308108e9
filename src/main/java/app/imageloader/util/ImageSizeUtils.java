package app.imageloader.util;

import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

import android.opengl.GLES10;

/**
 * Provides calculations with image size, scales.
 */
public final class ImageSizeUtils {
	public static ImageSize defaultMaxSize;
	static {
		// maximum GL texture size, but at least 2048
		int size[] = new int[1];
		// size[0] starts at 0, so if the query writes nothing the 2048 floor below still applies.
		GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, size, 0);
		int max = Math.max(size[0], 2048);
		// One limit serves both sides, giving a square cap such as 4096x4096.
		defaultMaxSize = new ImageSize(max, max);
	}


	/**
	 * Computes optimal Bitmap size (divisor).
	 *
	 * @param imageSize       Image size
	 * @param targetSize      Target (View) size
	 * @param viewScaleType   {@link ViewScaleType} for View
	 * @param powerOfTwoScale Whether the divisor is kept to a power of two
	 * @return optimal Bitmap size (divisor)
	 */
	public static int computeSampleSize(ImageSize imageSize, ImageSize targetSize, ViewScaleType viewScaleType, boolean powerOfTwoScale) {
		// Example with source 4000x3000 and target 500x500: FIT_INSIDE gives 4 (power of two) or
		// 8, and CROP gives 2 (power of two) or 6.
		final int srcWidth = imageSize.getWidth();
		final int srcHeight = imageSize.getHeight();
		final int targetWidth = targetSize.getWidth();
		final int targetHeight = targetSize.getHeight();

		int scale;
		switch (viewScaleType) {
			case FIT_INSIDE:
				if (powerOfTwoScale) {
					final int halfWidth = srcWidth / 2;
					final int halfHeight = srcHeight / 2;
					scale = 1;
					// Doubles while either half-side still exceeds the target, so both sampled
					// sides end up near or under it.
					while ((halfWidth / scale) > targetWidth || (halfHeight / scale) > targetHeight) { // ||
						scale *= 2;
					}
				} else {
					// Target width and height must be non-zero, because integer division by zero
					// throws ArithmeticException.
					scale = Math.max(srcWidth / targetWidth, srcHeight / targetHeight); // max
				}
				break;
			case CROP:
				if (powerOfTwoScale) {
					final int halfWidth = srcWidth / 2;
					final int halfHeight = srcHeight / 2;
					scale = 1;
					// Stops once either half-side fits, so the shorter side is not sampled below
					// the target and the view can still be filled.
					while ((halfWidth / scale) > targetWidth && (halfHeight / scale) > targetHeight) { // &&
						scale *= 2;
					}
				} else {
					scale = Math.min(srcWidth / targetWidth, srcHeight / targetHeight); // min
				}
				break;
            default:
                scale = 1;
                break;
		}

		// A source smaller than the target divides to 0, and a sample size must be at least 1.
		if (scale < 1) {
			scale = 1;
		}
		
		final ImageSize maxSize = defaultMaxSize;
		int maxWidth = maxSize.getWidth();
		int maxHeight = maxSize.getHeight();
		
		// Keeps the decoded size within defaultMaxSize. For a source 10000 wide and a 4096 cap,
		// the scale goes 1, 2, 4 (giving 2500) with powers of two, or 1, 2, 3 (giving 3333)
		// without.
		while(srcWidth / scale > maxWidth || srcHeight / scale > maxHeight){
			if (powerOfTwoScale) {
				scale *= 2;
			} else {
				scale ++;
			}
		}

		return scale;
	}

	/**
	 * Computes scale of image from {@code srcSize} to {@code targetSize}.
	 *
	 * @param srcSize       Original image size
	 * @param targetSize    Target size
	 * @param viewScaleType {@link ViewScaleType} for View
	 * @param stretch       whether image should be stretched to fit target size
	 * @return Computed scale size
	 */
	public static float computeScale(ImageSize srcSize, ImageSize targetSize, ViewScaleType viewScaleType, boolean stretch) {
		final int srcWidth = srcSize.getWidth();
		final int srcHeight = srcSize.getHeight();
		final int destWidth = targetSize.getWidth();
		final int destHeight = targetSize.getHeight();

		// A larger ratio means that side has to shrink more to reach the target.
		final float widthScale = (float) srcWidth / destWidth;
		final float heightScale = (float) srcHeight / destHeight;

		int scaledWidth;
		int scaledHeight;
		// FIT_INSIDE fits the side with the larger ratio to the target and CROP the side with the
		// smaller ratio. For source 1000x500 and target 200x200, FIT_INSIDE gives 200x100 and CROP
		// gives 400x200.
		if ((viewScaleType == ViewScaleType.FIT_INSIDE && widthScale >= heightScale) ||
				(viewScaleType == ViewScaleType.CROP && widthScale < heightScale)) {
			scaledWidth = destWidth;
			scaledHeight = (int) (srcHeight / widthScale);
		} else {
			scaledWidth = (int) (srcWidth / heightScale);
			scaledHeight = destHeight;
		}

		float scale = 1;
		
		// Without stretch only downscaling happens, and only when both sides shrink. With stretch
		// any change on both sides applies, including enlarging.
		if ((stretch && scaledWidth != srcWidth && scaledHeight != srcHeight)
				|| (!stretch && scaledWidth < srcWidth && scaledHeight < srcHeight)) {
			// One factor is applied to both axes. In the example above, FIT_INSIDE returns 0.2 and
			// CROP returns 0.4.
			scale = (float) scaledWidth / srcWidth;
		}

		return scale;
	}

	/**
	 * Computes the largest sample size for image.
	 *
	 * @return the largest sample size according to max texture size that can be loaded into memory
	 */
	public static int computeMaxSampleSize(ImageSize imageSize) {
		final int srcWidth = imageSize.getWidth();
		final int srcHeight = imageSize.getHeight();
		
		final ImageSize maxSize = defaultMaxSize;
		final int targetWidth = maxSize.getWidth();
		final int targetHeight = maxSize.getHeight();
		
		// Rounds up per side and takes the larger value. For 5000x3000 with a 2048 cap this gives
		// max(3, 2) = 3, and any image within the cap gives 1.
		return Math.max((int) Math.ceil((float) srcWidth / targetWidth), (int) Math.ceil((float) srcHeight / targetHeight));
	}

	/**
	 * Defines target size for image aware view. Non-positive view dimensions are replaced by the
	 * given maximum size.
	 *
	 * @param imageAware Image aware view
	 * @param maxImageSize Maximum allowed target image size
	 * @return ImageSize Computed image target size
	 */
	public static ImageSize getImageSize(ImageAware imageAware, ImageSize maxImageSize) {
		int width = imageAware.getWidth();
		if (width <= 0) width = maxImageSize.getWidth();
		int height = imageAware.getHeight();
		if (height <= 0) height = maxImageSize.getHeight();
		return new ImageSize(width, height);
	}
}

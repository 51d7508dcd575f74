// Stand-in for the Android image cropper library (not served here): a view that shows the
// picked image with the crop area marked, and crops the largest centred rectangle of the asked
// aspect ratio. Written from the app's callers only.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.InputStream;
import java.io.OutputStream;

public class CropImageView extends FrameLayout {

    /** Largest side, in pixels, kept when an image is decoded. */
    private static final int MAX_DECODE_SIZE = 2048;

    public enum CropShape { RECTANGLE }

    public enum ScaleType { FIT_CENTER }

    /** Told when {@link #saveCroppedImageAsync(Uri)} has finished. */
    public interface OnCropImageCompleteListener {
        void onCropImageComplete(CropImageView view, CropResult result);
    }

    /** Outcome of a save: the URI written to, or the error that stopped it. */
    public static final class CropResult {
        /**
         * This stub has package fields only, unlike the library's CropResult, which exposes
         * getUri() and getError().
         */
        final Uri uri;
        final Exception error;

        CropResult(Uri uri, Exception error) {
            this.uri = uri;
            this.error = error;
        }
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ImageView imageView;
    private final CropOverlay overlay;
    private final ProgressBar progressBar;

    private Bitmap bitmap;
    private boolean loading;
    private Uri pendingSaveUri;
    private int aspectRatioX = 1;
    private int aspectRatioY = 1;
    private boolean fixedAspectRatio;
    private boolean showProgressBar = true;
    private final Rect requestedCropRect = new Rect();
    private OnCropImageCompleteListener onCropImageCompleteListener;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        overlay = new CropOverlay(context);
        addView(overlay, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        progressBar = new ProgressBar(context);
        progressBar.setVisibility(View.GONE);
        addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
    }

    /** Decodes the image off the main thread, then shows it. */
    public void setImageUriAsync(Uri uri) {
        loading = true;
        updateProgress();
        final Context context = getContext();
        new Thread(() -> {
            Bitmap decoded = decode(context, uri);
            mainHandler.post(() -> {
                loading = false;
                bitmap = decoded;
                imageView.setImageBitmap(decoded);
                updateProgress();
                overlay.invalidate();
                if (pendingSaveUri != null) {
                    Uri saveUri = pendingSaveUri;
                    pendingSaveUri = null;
                    saveCroppedImageAsync(saveUri);
                }
            });
        }, "crop-image-load").start();
    }

    /**
     * The shape is ignored in this stub, unlike the library, which also draws an OVAL crop shape.
     */
    public void setCropShape(CropShape cropShape) {
        // Only rectangles exist here.
    }

    /** Asks for crops of this width:height ratio (and fixes the ratio). */
    public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
        if (aspectRatioX <= 0 || aspectRatioY <= 0) {
            throw new IllegalArgumentException("Aspect ratio values must be positive");
        }
        this.aspectRatioX = aspectRatioX;
        this.aspectRatioY = aspectRatioY;
        this.fixedAspectRatio = true;
        overlay.invalidate();
    }

    public void setFixedAspectRatio(boolean fixedAspectRatio) {
        this.fixedAspectRatio = fixedAspectRatio;
        overlay.invalidate();
    }

    /**
     * The argument is ignored in this stub, unlike the library, which also applies CENTER,
     * CENTER_CROP and CENTER_INSIDE.
     */
    public void setScaleType(ScaleType scaleType) {
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
    }

    /**
     * Unlike the library, which zooms toward a small crop window when this is enabled.
     */
    public void setAutoZoomEnabled(boolean autoZoomEnabled) {
        // No zooming here: the whole image is always shown.
    }

    public void setShowProgressBar(boolean showProgressBar) {
        this.showProgressBar = showProgressBar;
        updateProgress();
    }

    /**
     * Limits the crop to this rectangle, in image pixels. An empty rectangle means the whole
     * image.
     */
    public void setCropRect(Rect rect) {
        if (rect == null) {
            requestedCropRect.setEmpty();
        } else {
            requestedCropRect.set(rect);
        }
        overlay.invalidate();
    }

    public void setOnCropImageCompleteListener(OnCropImageCompleteListener listener) {
        onCropImageCompleteListener = listener;
    }

    /**
     * Crops, writes the result as JPEG to {@code saveUri} off the main thread, then tells the
     * listener on the main thread. If the image is still loading, this runs once it has loaded.
     */
    public void saveCroppedImageAsync(Uri saveUri) {
        if (loading) {
            pendingSaveUri = saveUri;
            return;
        }
        final Bitmap cropped = crop();
        final Context context = getContext();
        new Thread(() -> {
            Exception error = null;
            if (cropped == null) {
                error = new IllegalStateException("No image to crop");
            } else {
                try (OutputStream out = context.getContentResolver().openOutputStream(saveUri)) {
                    if (out == null) {
                        throw new java.io.IOException("Cannot open " + saveUri);
                    }
                    cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
                } catch (Exception e) {
                    error = e;
                }
            }
            final CropResult result = new CropResult(saveUri, error);
            mainHandler.post(() -> {
                OnCropImageCompleteListener listener = onCropImageCompleteListener;
                if (listener != null) {
                    listener.onCropImageComplete(this, result);
                }
            });
        }, "crop-image-save").start();
    }

    /**
     * The cropped image, scaled down (keeping its ratio) to fit inside reqWidth x reqHeight.
     * Null when no image is loaded.
     */
    public Bitmap getCroppedImage(int reqWidth, int reqHeight) {
        Bitmap cropped = crop();
        if (cropped == null || reqWidth <= 0 || reqHeight <= 0) {
            return cropped;
        }
        float scale = Math.min((float) reqWidth / cropped.getWidth(),
                (float) reqHeight / cropped.getHeight());
        if (scale >= 1f) {
            return cropped;
        }
        int w = Math.max(1, Math.round(cropped.getWidth() * scale));
        int h = Math.max(1, Math.round(cropped.getHeight() * scale));
        return Bitmap.createScaledBitmap(cropped, w, h, true);
    }

    private Bitmap crop() {
        Bitmap source = bitmap;
        if (source == null) {
            return null;
        }
        Rect r = cropRectFor(source.getWidth(), source.getHeight());
        return Bitmap.createBitmap(source, r.left, r.top, r.width(), r.height());
    }

    /**
     * The requested rectangle (or the whole image), narrowed, when the ratio is fixed, to the
     * largest centred rectangle of that ratio inside it.
     */
    private Rect cropRectFor(int imageWidth, int imageHeight) {
        Rect base = new Rect(0, 0, imageWidth, imageHeight);
        if (!requestedCropRect.isEmpty()) {
            Rect wanted = new Rect(requestedCropRect);
            if (wanted.intersect(base) && !wanted.isEmpty()) {
                base = wanted;
            }
        }
        if (!fixedAspectRatio) {
            return base;
        }
        int w = base.width();
        int h = (int) ((long) w * aspectRatioY / aspectRatioX);
        if (h > base.height()) {
            h = base.height();
            w = (int) ((long) h * aspectRatioX / aspectRatioY);
        }
        w = Math.max(1, w);
        h = Math.max(1, h);
        int left = base.left + (base.width() - w) / 2;
        int top = base.top + (base.height() - h) / 2;
        return new Rect(left, top, left + w, top + h);
    }

    private void updateProgress() {
        progressBar.setVisibility(loading && showProgressBar ? View.VISIBLE : View.GONE);
    }

    private static Bitmap decode(Context context, Uri uri) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, bounds);
            }
            int sample = 1;
            while (bounds.outWidth / sample > MAX_DECODE_SIZE
                    || bounds.outHeight / sample > MAX_DECODE_SIZE) {
                sample *= 2;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                return BitmapFactory.decodeStream(in, null, options);
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** Dims what lies outside the crop area and outlines it. */
    private final class CropOverlay extends View {
        private final Paint dim = new Paint();
        private final Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);

        CropOverlay(Context context) {
            super(context);
            dim.setColor(Color.argb(140, 0, 0, 0));
            border.setColor(Color.WHITE);
            border.setStyle(Paint.Style.STROKE);
            border.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            Bitmap source = bitmap;
            if (source == null) {
                return;
            }
            RectF crop = new RectF(cropRectFor(source.getWidth(), source.getHeight()));
            RectF image = new RectF(0, 0, source.getWidth(), source.getHeight());
            Matrix m = new Matrix(imageView.getImageMatrix());
            m.postTranslate(imageView.getPaddingLeft(), imageView.getPaddingTop());
            m.mapRect(crop);
            m.mapRect(image);
            canvas.drawRect(image.left, image.top, image.right, crop.top, dim);
            canvas.drawRect(image.left, crop.bottom, image.right, image.bottom, dim);
            canvas.drawRect(image.left, crop.top, crop.left, crop.bottom, dim);
            canvas.drawRect(crop.right, crop.top, image.right, crop.bottom, dim);
            canvas.drawRect(crop, border);
        }
    }
}

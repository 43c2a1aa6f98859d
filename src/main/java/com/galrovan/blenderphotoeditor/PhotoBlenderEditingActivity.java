/*
 * Lets the user lay a masked photo over a background and move, scale, rotate, flip and fade it.
 * onCreate binds the views and wires the toolbar. init then decodes the photo named by the
 * launching intent, blends it with a mask drawable and places it with mMatrix at a tenth of its
 * size. Touches on the photo feed three gesture detectors that only update the shared focus, scale
 * and rotation fields, and onTouch rebuilds mMatrix from those fields. Touches no view consumes
 * reach onTouchEvent and scale the background, which comes from the preset buttons or from a
 * camera or gallery result decoded in onActivityResult.
 */
package com.galrovan.blenderphotoeditor;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.galrovan.blenderphotoeditor.commonfile.RootActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Serves as the touch listener of the photo view, registered in init, and as the click handler for
 * the preset background ids imgButton1 to imgButton7.
 */
public class PhotoBlenderEditingActivity extends RootActivity implements View.OnTouchListener, View.OnClickListener {

    /**
     * Used only as a subdirectory name when building the cacheFile path in openCameraActivity.
     */
    private static final String FOLDER_NAME = "2131165234";

    /**
     * Receives the touches that reach onTouchEvent and drives BackgroundScaleGestureListener.
     */
    ScaleGestureDetector backgroundScaleDetector;
    HorizontalScrollView horizontalScrollView;
    ImageButton imgSave, imgBackground, imgAdjust, imgFlip, imgCamera, imgGallery;
    ImageView imgMainBackgorund, imgMainPhoto, tutoriyal;
    SeekBar seekAdjustOpacity;
    RelativeLayout layMainRoot;
    /**
     * Full-size decode from init, kept only as the fallback when loadSelectedImage cannot sample
     * the photo.
     */
    Bitmap selectedImageBitmap = null;
    /**
     * Fallback bitmap for the background when scaleImage fails on resultImageUri. On the old
     * camera path it may hold only the thumbnail.
     */
    Bitmap resultImageBitmap = null;

    /**
     * Request code for both camera paths. The gallery uses the literal 20.
     */
    private static final int CAMERA_REQUEST = 1888;
    Uri resultImageUri;

    /**
     * Created with the instance and attached to seekAdjustOpacity in findid.
     */
    SeekBar.OnSeekBarChangeListener barOpacityOnSeekBarChangeListener = new seekBarChangeListener();

    // API version check
    int currentapiVersion = android.os.Build.VERSION.SDK_INT;

    //all variable for zoom , Translate , rotate ImageView
    private MoveGestureDetector mMoveDetector;
    private RotateGestureDetector mRotateDetector;
    private ScaleGestureDetector mScaleDetector;

    /**
     * Static, so it is shared across instances. init sets it to the screen width, and scaleImage
     * treats zero or less as no limit.
     */
    static int MAX_IMAGE_DIMENSION;
    /**
     * Point in view pixels where the centre of the scaled photo is drawn. The move listener adds
     * each drag delta to it, with no bounds.
     */
    private float mFocusX;
    private float mFocusY;
    /**
     * Size of the photo bitmap given to SetSelectedPhoto. The masked result keeps this size, so
     * the matrix maths uses it.
     */
    private int mImageHeight;
    private int mImageWidth;
    private Matrix mMatrix;
    /**
     * Mirrors the opacity bar's progress and is reapplied to the photo view on every touch.
     */
    private int mAlpha = 255;
    private float mRotationDegrees;
    /**
     * Starts at 0.1 and is kept between 0.1 and 10 by ScaleGestureListener.
     */
    private float mScaleFactor;
    /**
     * Holds only a uniform scale for the background view. Each background scale event replaces it.
     */
    Matrix backgroundMatrix;

    Uri selectedImage = null;
    private Uri selectedImageUri = null;
    /**
     * Uri handed to the camera as its output target on API 20 and up. It is saved with the
     * instance state so the result can still be read if the activity is recreated while the camera
     * runs.
     */
    private Uri cameraOutputUri = null;

    /**
     * Tracks whether the photo view shows the masked result as made (true) or its mirror (false).
     */
    Boolean unflipped = true;
    SharedPreferences sharedPreferences = null;
    String SHARED_PREF_NAME = "prefName";
    String KEY_PREF = "key";

    // Constructor
    public PhotoBlenderEditingActivity() {
        // init overwrites the focus before the first draw. The 0.1 scale means the photo first
        // appears at a tenth of its decoded size.
        mFocusX = 0.5f;
        mFocusY = 0.5f;
        mMatrix = new Matrix();
        mRotationDegrees = 0.f;
        mScaleFactor = .1f;
    }

    //Called when the activity is first created.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_editing);

        // Must run before the listeners below are set, because every view field is null until it
        // has run.
        findid();

        // Camera Image Set on main selected image view.
        imgCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Up to API 19 the camera gets no output Uri and returns its result in the intent.
                // Later versions write to a prepared file.
                if (currentapiVersion <= Build.VERSION_CODES.KITKAT) {
                    CameraActivity(v);
                } else {
                    openCameraActivity(v);
                }
            }
        });

        // Gallery Image Set on main selected image view.
        imgGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openGalleryActivity(v);
            }
        });

        // This button for show horizontalView set on layout for selected list of background images.
        imgBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every toolbar action and every preset button removes the tutorial overlay with
                // GONE. Nothing in this class shows it again.
                tutoriyal.setVisibility(View.GONE);
                // Switches between VISIBLE and INVISIBLE. INVISIBLE keeps the strip's layout
                // space.
                if (horizontalScrollView.getVisibility() == View.VISIBLE) {
                    horizontalScrollView.setVisibility(View.INVISIBLE);
                } else {
                    horizontalScrollView.setVisibility(View.VISIBLE);
                }
            }
        });

        // This button for adjust opacity for main selected image view.
        imgAdjust.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tutoriyal.setVisibility(View.GONE);
                // Toggles only between these two states. A bar left GONE would stay hidden; findid
                // leaves it INVISIBLE.
                if (seekAdjustOpacity.getVisibility() == View.INVISIBLE) {
                    seekAdjustOpacity.setVisibility(View.VISIBLE);
                } else if (seekAdjustOpacity.getVisibility() == View.VISIBLE) {
                    seekAdjustOpacity.setVisibility(View.INVISIBLE);
                }
            }
        });

        imgSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tutoriyal.setVisibility(View.GONE);
                // Hands the root layout, which holds the background, the photo and any overlay, to
                // captureImage.
                captureImage(PhotoBlenderEditingActivity.this, layMainRoot);
            }
        });

        // initialization of all value.
        init();

        // tutorial overlay added on top of the root layout.
        tutoriyal = new ImageView(this);

        // The overlay is created after init. The click handlers that hide it can run only after
        // onCreate returns, so it is set by then. Added last, it is drawn above the earlier
        // children of the root layout.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );

        tutoriyal.setLayoutParams(params);
        tutoriyal.setImageResource(R.drawable.tut);
        layMainRoot.addView(tutoriyal);
    }

    // Gallery activity launch location.
    public void openGalleryActivity(View v) {
        Intent in = new Intent(Intent.ACTION_PICK);
        // Asks for an image with the public Pictures directory as the data Uri. The pick returns
        // with request code 20.
        in.setDataAndType(Uri.parse(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath()), "image/*");
        startActivityForResult(in, 20);
    }

    // Camera activity launch location.
    public void openCameraActivity(View v) {
        Intent ins = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The timestamp only names cacheFile. The camera is given file instead.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String timeStamp = dateFormat.format(new Date());
        Uri imageCaptureUri;

        File cacheFile;
        // cacheFile goes under external storage when it is mounted, otherwise under the app cache.
        // It is only tested for null before the camera is started.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            cacheFile = new File(Environment.getExternalStorageDirectory(),
                    FOLDER_NAME
                            + File.separator
                            + timeStamp
                            + ".jpeg");
        else
            cacheFile = new File(this.getCacheDir(),
                    FOLDER_NAME
                            + File.separator
                            + timeStamp
                            + ".jpeg");

        // The picture is written here: the external storage root, named by the current time in
        // milliseconds.
        File file = new File(Environment.getExternalStorageDirectory(),
                (System.currentTimeMillis()) + ".jpeg");

        // Below Android N a plain file Uri is passed, or
        // InternalStorageContentProvider.CONTENT_URI when storage is unmounted. From N on, file
        // Uris cannot be shared with other apps, so a FileProvider content Uri with the authority
        // package name plus ".provider" is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            imageCaptureUri = Environment.MEDIA_MOUNTED.equals(Environment
                    .getExternalStorageState()) ? Uri.fromFile(file)
                    : InternalStorageContentProvider.CONTENT_URI;
        } else {
            imageCaptureUri = FileProvider
                    .getUriForFile(this,
                            getPackageName() + ".provider", file);
        }
        if (cacheFile != null) {
            ins.putExtra(MediaStore.EXTRA_OUTPUT, imageCaptureUri);
            // The Uri the camera app was given is stored for onActivityResult.
            cameraOutputUri = imageCaptureUri;
            startActivityForResult(ins, CAMERA_REQUEST);
        }
    }

    // If API version is below 20.
    public void CameraActivity(View v) {
        // Without EXTRA_OUTPUT the camera returns its picture through the result intent, which
        // onActivityResult reads on the API 19 and earlier path.
        Intent In = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(In, CAMERA_REQUEST);
    }

    // This function is for initialization for global value.
    private void init() {

        // The launching intent must carry this extra. The whole editor depends on the Uri parsed
        // from it.
        String imageUri = getIntent().getStringExtra("image_Uri");

        selectedImage = Uri.parse(imageUri);

        InputStream image_stream = null;
        try {
            // If the stream cannot be opened the exception is caught and selectedImageBitmap stays
            // null. A failed decode also leaves it null.
            image_stream = this.getContentResolver().openInputStream(selectedImage);
            selectedImageBitmap = BitmapFactory.decodeStream(image_stream);
            image_stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The string argument is unused; the photo is read again through the selectedImage field.
        // On the first run in a process, MAX_IMAGE_DIMENSION is still zero here, so no sampling
        // happens.
        loadSelectedImage(imageUri);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        final int screenWidth = metrics.widthPixels;
        final int screenHeight = metrics.heightPixels;
        // Sets the focus to the image centre. Example: a 2000x1500 photo gives focus (1000, 750).
        // At scale 0.1 the scaled half-size is (100, 75), so the translation below is (900, 675).
        mFocusX = mImageWidth / 2.0f;
        mFocusY = mImageHeight / 2.0f;
        System.out.println(" X " + mFocusX + " Y " + mFocusY);
        ImageView view = findViewById(R.id.imgMainPhoto);
        view.setOnTouchListener(this);
        float mScaledImageCenterX = (mImageWidth * mScaleFactor) / 2;
        float mScaledImageCenterY = (mImageHeight * mScaleFactor) / 2;
        mMatrix.postScale(mScaleFactor, mScaleFactor);
        float tempx = mFocusX - mScaledImageCenterX;
        float tempy = mFocusY - mScaledImageCenterY;
        System.out.println(" newX " + tempx + " newY " + tempy);
        // Only the x offset is checked. If a 4000 px wide photo gives 1800 on a 1080 px screen,
        // the top-left corner moves to screen centre and that point becomes the focus. The first
        // touch rebuild then subtracts the scaled half-size, which centres the photo on that
        // point.
        if (tempx < 0 || tempx > screenWidth) {
            tempx = screenWidth / 2.0f;
            tempy = screenHeight / 2.0f;
            mFocusX = tempx;
            mFocusY = tempy;
        }
        // Applied after postScale, so the offset is in screen pixels and is not scaled.
        mMatrix.postTranslate(tempx, tempy);
        view.setImageMatrix(mMatrix);

        // These three listeners only change the shared focus, rotation and scale fields. onTouch
        // turns those fields into the matrix.
        mScaleDetector = new ScaleGestureDetector(this.getApplicationContext(), new ScaleGestureListener());
        mRotateDetector = new RotateGestureDetector(this.getApplicationContext(), new RotateGestureListener());
        mMoveDetector = new MoveGestureDetector(this.getApplicationContext(), new MoveGestureListener());

        backgroundMatrix = new Matrix();
        backgroundScaleDetector = new ScaleGestureDetector(this, new BackgroundScaleGestureListener());
        // From here on, later decodes in scaleImage are sampled against the screen width in
        // pixels.
        MAX_IMAGE_DIMENSION = screenWidth;

        // The preset strip starts hidden, and the imgBackground button toggles it.
        horizontalScrollView.setVisibility(View.INVISIBLE);

    }

    //find id for view from resource layout.
    private void findid() {
        imgMainBackgorund = findViewById(R.id.imgMainBackgorund);
        imgMainPhoto = findViewById(R.id.imgMainPhoto);
        imgBackground = findViewById(R.id.imgBackground);
        imgSave = findViewById(R.id.imgSave);
        seekAdjustOpacity = findViewById(R.id.seekAdjustOpacity);
        imgAdjust = findViewById(R.id.imgAdjust);
        imgFlip = findViewById(R.id.imgFlip);
        imgCamera = findViewById(R.id.imgCamera);
        imgGallery = findViewById(R.id.imgGallery);
        layMainRoot = findViewById(R.id.layMainRoot);
        horizontalScrollView = findViewById(R.id.scrollViewImages);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            imgMainPhoto.setScrollBarFadeDuration(10);
        // The photo's first alpha comes from the bar's progress as set in the layout.
        int setAlpha = seekAdjustOpacity.getProgress();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            imgMainPhoto.setImageAlpha(setAlpha);
        seekAdjustOpacity.setOnSeekBarChangeListener(barOpacityOnSeekBarChangeListener);
        seekAdjustOpacity.setVisibility(View.INVISIBLE);

    }

    // This function is set selected Photo Transparent radial ring.
    public void SetSelectedPhoto(Bitmap original) {

        // The mask drawable is stretched to exactly the photo's size so the blend lines up pixel
        // for pixel.
        final int WIDTH = original.getWidth();
        final int HEIGHT = original.getHeight();

        System.out.println("width : " + WIDTH + "  height : " + HEIGHT);

        Bitmap mask = BitmapFactory.decodeResource(this.getResources(), R.drawable.fade_2);
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(mask, WIDTH, HEIGHT, true);

        // Read only for the log line below.
        final int mWIDTH = mask.getWidth();

        System.out.println("width mask : " + mWIDTH + "  height mask : " + mask.getHeight());

        // ARGB_8888 keeps the per-pixel alpha that the blend produces.
        final Bitmap result = Bitmap.createBitmap(scaledBitmap.getWidth(), scaledBitmap.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas mCanvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // DST_IN keeps the photo already drawn (the destination) and multiplies its alpha by the
        // mask's alpha. Example: an opaque photo pixel under a mask pixel of alpha 128 ends with
        // alpha about 128, and a fully transparent mask pixel removes it.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        mCanvas.drawBitmap(original, 0, 0, null);
        mCanvas.drawBitmap(scaledBitmap, 0, 0, paint);
        paint.setXfermode(null);

        // The unflipped masked bitmap is shown first.
        imgMainPhoto.setImageBitmap(result);

        // Set flip function on selected Photo image.
        imgFlip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tutoriyal.setVisibility(View.GONE);
                if (imgMainPhoto.getDrawable() != null) {
                    // unflipped true means the result shows as made. Flipping always starts from
                    // result, so two presses restore the original.
                    if (unflipped == true) {
                        unflipped = false;
                        imgMainPhoto.setImageBitmap(flip(result, 2));
                        imgFlip.setImageResource(R.drawable.flip);
                    } else {
                        unflipped = true;
                        imgMainPhoto.setImageBitmap(result);
                        imgFlip.setImageResource(R.drawable.flip_2);
                    }
                }
            }
        });
    }

    /**
     * @param type, Flip horizontal and vertical
     */
    public static Bitmap flip(Bitmap src, int type) {
        // create new matrix for transformation
        Matrix matrix = new Matrix();
        // if vertical
        if (type == 1) {
            // Negating y mirrors top to bottom. createBitmap maps the mirrored bounds back to the
            // origin, so the output has the source's size.
            matrix.preScale(1.0f, -1.0f);
        }
        // if horizonal
        else if (type == 2) {
            // Negating x mirrors left to right. This is the only type the flip button uses.
            matrix.preScale(-1.0f, 1.0f);
        } else {
            // Callers must pass 1 or 2. Any other type returns null without creating a bitmap.
            return null;
        }

        // return transformed image
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(),
                matrix, true);
    }

    // Background buttons set the image shown behind the selected photo.
    @Override
    public void onClick(View v) {
        tutoriyal.setVisibility(View.GONE);
        // An id without a case leaves the background as it is.
        switch (v.getId()) {
            case R.id.imgButton1:
                imgMainBackgorund.setImageResource(R.drawable.pic0);
                break;
            case R.id.imgButton2:
                imgMainBackgorund.setImageResource(R.drawable.pic1);
                break;
            case R.id.imgButton3:
                imgMainBackgorund.setImageResource(R.drawable.pic2);
                break;
            case R.id.imgButton4:
                imgMainBackgorund.setImageResource(R.drawable.pic3);
                break;
            case R.id.imgButton5:
                imgMainBackgorund.setImageResource(R.drawable.pic4);
                break;
            case R.id.imgButton6:
                imgMainBackgorund.setImageResource(R.drawable.pic5);
                break;
            case R.id.imgButton7:
                imgMainBackgorund.setImageResource(R.drawable.pic6);
                break;
        }
    }

    class seekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Reads the same bar the callback reports, so this equals progress. Storing it in
            // mAlpha lets onTouch reapply it.
            int setAlpha = seekAdjustOpacity.getProgress();
            mAlpha = setAlpha;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                imgMainPhoto.setImageAlpha(setAlpha);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the camera's output Uri survives recreation. Transforms and chosen images are not saved.
        outState.putParcelable("picUri", cameraOutputUri);
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the output Uri before onActivityResult reads it on the API 20 and up camera
        // path.
        cameraOutputUri = savedInstanceState.getParcelable("picUri");
    }

    // on Activity result listener for Camera and Gallery selected image.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CAMERA_REQUEST && resultCode == RESULT_OK) {
            // Up to API 19 the picture comes back in the result intent, later it is read from the prepared output Uri.
            if (currentapiVersion <= Build.VERSION_CODES.KITKAT) {
                // The camera's result intent must be present here. If it has no data Uri, the
                // thumbnail from the extra is kept, scaleImage fails on the null Uri, and
                // loadResultImage falls back to that thumbnail.
                resultImageUri = data.getData();
                // A camera app that gives no Uri returns only a thumbnail, in the "data" extra.
                resultImageBitmap = data.getParcelableExtra("data");
                InputStream image_stream = null;
                try {
                    if (resultImageUri != null) {
                        image_stream = PhotoBlenderEditingActivity.this.getContentResolver().openInputStream(resultImageUri);
                        resultImageBitmap = BitmapFactory.decodeStream(image_stream);
                        image_stream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                loadResultImage(String.valueOf(resultImageUri));
            } else if (currentapiVersion >= Build.VERSION_CODES.KITKAT_WATCH && requestCode == CAMERA_REQUEST && resultCode == RESULT_OK) {
                // The camera wrote to the Uri prepared in openCameraActivity, so that Uri is
                // decoded instead of the intent.
                resultImageUri = cameraOutputUri;
                InputStream image_stream = null;
                try {
                    image_stream = PhotoBlenderEditingActivity.this.getContentResolver().openInputStream(resultImageUri);
                    resultImageBitmap = BitmapFactory.decodeStream(image_stream);
                    image_stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                loadResultImage(String.valueOf(resultImageUri));
            }
        } else if (requestCode == 20 && resultCode == RESULT_OK) {
            // The picked image's Uri comes back as the intent's data.
            resultImageUri = data.getData();
            InputStream image_stream = null;
            try {
                image_stream = this.getContentResolver().openInputStream(resultImageUri);
                resultImageBitmap = BitmapFactory.decodeStream(image_stream);
                image_stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The string argument is unused. loadResultImage reads resultImageUri and
            // resultImageBitmap, which must be set first.
            loadResultImage(String.valueOf(resultImageUri));
        }
    }

    // This event for drag, zoom, rotate and translate image.
    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        // Each detector updates only its own fields. The matrix is rebuilt from scratch below, so
        // the state lives in the fields and not in mMatrix.
        mScaleDetector.onTouchEvent(ev);
        mRotateDetector.onTouchEvent(ev);
        mMoveDetector.onTouchEvent(ev);
        float scaledImageCenterX = (mImageWidth * mScaleFactor) / 2;
        float scaledImageCenterY = (mImageHeight * mScaleFactor) / 2;
        // The order matters. First scale about the origin. Then rotate about the scaled image's
        // centre, which after scaling sits at half its scaled size. Then translate that centre
        // onto the focus. Example: a 2000x1500 photo at scale 0.5 has centre (500, 375), and a
        // focus of (540, 960) gives a translation of (40, 585).
        mMatrix.reset();
        mMatrix.postScale(mScaleFactor, mScaleFactor);
        mMatrix.postRotate(mRotationDegrees, scaledImageCenterX, scaledImageCenterY);
        mMatrix.postTranslate(mFocusX - scaledImageCenterX, mFocusY - scaledImageCenterY);
        ImageView view = (ImageView) v;
        view.setImageMatrix(mMatrix);
        view.setAlpha(mAlpha);
        // Returning true consumes the event, so the photo view keeps receiving the rest of the
        // gesture and these touches do not reach onTouchEvent.
        return true;
    }

    // Scale gesture listener event.
    private class ScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The factor compounds over events and is then clamped. Example: 0.1 times 0.8 is
            // 0.08, which is raised back to 0.1.
            mScaleFactor *= detector.getScaleFactor();
            mScaleFactor = Math.max(0.1f, Math.min(mScaleFactor, 10.0f));
            return true;
        }
    }

    // Background scale gesture listener event.
    public class BackgroundScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Multiplies the background's current scale by this event's factor, clamped to 0.1 to 0.5.
            float[] values = new float[9];
            // Only the x scale is read, because setScale keeps both axes equal. The matrix starts
            // as identity, so the first event gives 1 times the factor, clamped to 0.5.
            backgroundMatrix.getValues(values);
            float scale = Math.max(
                    0.1f, Math.min(values[Matrix.MSCALE_X] * detector.getScaleFactor(), 0.5f));
            // setScale replaces the whole matrix, so any other transform on the background is
            // dropped.
            backgroundMatrix.setScale(scale, scale);
            imgMainBackgorund.setImageMatrix(backgroundMatrix);
            return true;
        }
    }

    // Rotate gesture listener event.
    private class RotateGestureListener extends RotateGestureDetector.SimpleOnRotateGestureListener {
        @Override
        public boolean onRotate(RotateGestureDetector detector) {
            // Accumulates the negated delta with no bound. onTouch uses the total as the rotation
            // about the image centre.
            mRotationDegrees -= detector.getRotationDegreesDelta();
            return true;
        }
    }

    // Move gesture listener event.
    private class MoveGestureListener extends MoveGestureDetector.SimpleOnMoveGestureListener {
        @Override
        public boolean onMove(MoveGestureDetector detector) {
            PointF d = detector.getFocusDelta();
            // The focus moves by the finger's focus delta.
            mFocusX += d.x;
            mFocusY += d.y;
            return true;
        }
    }

    // on touch event.
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Gets only the touches that no view in the window consumed, so drags on the photo never
        // scale the background.
        backgroundScaleDetector.onTouchEvent(event);
        return true;
    }

    // Loads the photo passed to this activity into the foreground image view.
    public void loadSelectedImage(String imagePath) {

        try {
            // The string argument is unused; the photo is read through the selectedImage field.
            // The size stored here is what init and onTouch use to centre the scaled photo.
            Bitmap bitmap_new = scaleImage(this, selectedImage);
            mImageWidth = bitmap_new.getWidth();
            mImageHeight = bitmap_new.getHeight();
            SetSelectedPhoto(bitmap_new);
        } catch (Exception e) {
            // Falls back to the full-size decode from init. If that decode also failed, the editor
            // opens without a photo.
            if (selectedImageBitmap == null)
                return;
            mImageWidth = selectedImageBitmap.getWidth();
            mImageHeight = selectedImageBitmap.getHeight();
            SetSelectedPhoto(selectedImageBitmap);
        }
    }

    // Loads a camera or gallery result into the background image view.
    public void loadResultImage(String imagePath) {

        try {
            // Any failure in scaleImage, such as a null Uri or an unreadable image, switches to
            // the bitmap already decoded in onActivityResult.
            imgMainBackgorund.setImageBitmap(scaleImage(this, resultImageUri));
        } catch (Exception e) {
            imgMainBackgorund.setImageBitmap(resultImageBitmap);
        }
    }

    // Decodes the image behind the Uri, sampled down when its longer side exceeds MAX_IMAGE_DIMENSION.
    private Bitmap scaleImage(PhotoBlenderEditingActivity context, Uri photoUri) throws IOException {
        // The first pass reads only the image size. The stream is then reopened, because that pass
        // has consumed it.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        InputStream is = context.getContentResolver().openInputStream(photoUri);
        try {
            BitmapFactory.decodeStream(is, null, bounds);
        } finally {
            if (is != null)
                is.close();
        }

        // If the header cannot be read, the sizes come back negative, no sampling is applied, and
        // the decode that follows returns null.
        int longestSide = Math.max(bounds.outWidth, bounds.outHeight);
        Bitmap srcBitmap;
        is = context.getContentResolver().openInputStream(photoUri);
        try {
            // A limit of zero or less disables sampling. This instance sets the limit only at the
            // end of init, after its first photo load.
            if (MAX_IMAGE_DIMENSION > 0 && longestSide > MAX_IMAGE_DIMENSION) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Integer division, and the decoder rounds the factor down to a power of two.
                // Example: a 4000 px side with a limit of 1080 gives 3, the decoder uses 2, and
                // the result's longer side is 2000 px.
                options.inSampleSize = longestSide / MAX_IMAGE_DIMENSION;
                srcBitmap = BitmapFactory.decodeStream(is, null, options);
            } else {
                srcBitmap = BitmapFactory.decodeStream(is);
            }
        } finally {
            if (is != null)
                is.close();
        }

        // Turns a failed decode into an exception, so each caller's catch block picks its fallback
        // bitmap.
        if (srcBitmap == null)
            throw new IOException("Unable to decode image");
        return srcBitmap;
    }

}

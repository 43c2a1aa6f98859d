/*
 * Robolectric tests that drive PhotoBlenderEditingActivity as a user would, then check the bitmaps
 * and image matrices its views end up with. Each test writes a photo as PNG into a per-test
 * temporary folder and starts the editor with an Intent whose "image_Uri" extra names it. Tests
 * then click buttons, hand results back through the shadow activity, or send touch events built
 * from x, y pairs. Two tests set process-wide values: the static MAX_IMAGE_DIMENSION and
 * Build.VERSION.SDK_INT.
 */
package com.galrovan.blenderphotoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.Predicate;

/**
 * Native graphics makes pixel reads and PNG and JPEG encoding and decoding real, which the colour
 * and size assertions need.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoBlenderEditingActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private PhotoBlenderEditingActivity open(Bitmap photo) throws IOException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoBlenderEditingActivity.class)
                .putExtra("image_Uri", write(photo).toString());
        // setup() carries the activity through create, start, resume and visible, so its views are
        // laid out before any assertion.
        return Robolectric.buildActivity(PhotoBlenderEditingActivity.class, intent).setup().get();
    }

    private Uri write(Bitmap image) throws IOException {
        File file = folder.newFile();
        try (OutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    // A photo whose left half has one colour and right half another.
    private static Bitmap photo(int width, int height, int left, int right) {
        Bitmap photo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The whole bitmap takes right first, then columns 0 to width/2 - 1 take left. For width
        // 200, x 0 to 99 are left and 100 to 199 are right.
        photo.eraseColor(right);
        for (int x = 0; x < width / 2; x++) {
            for (int y = 0; y < height; y++) {
                photo.setPixel(x, y, left);
            }
        }
        return photo;
    }

    private static Bitmap shown(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    private static boolean shows(ImageView view, int drawable) {
        return shown(view).sameAs(BitmapFactory.decodeResource(view.getResources(), drawable));
    }

    private static float[] values(ImageView view) {
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        return values;
    }

    // Sends one touch event whose fingers stand at the given x, y pairs.
    private static void touch(Predicate<MotionEvent> target, int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // The Predicate lets each test choose which dispatcher receives the event, and its return
        // value is ignored.
        target.test(MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /**
     * ORing index 1 into the pointer-index bits makes getActionIndex() name the second finger,
     * while getActionMasked() still gives POINTER_DOWN, or POINTER_UP for SECOND_UP.
     */
    private static final int SECOND_DOWN = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
    private static final int SECOND_UP = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);

    @Test
    public void opensPhotoMaskedAtTenthScaleAboutItsCentreUnderTheTutorial() throws IOException {
        PhotoBlenderEditingActivity editor = open(photo(200, 100, Color.RED, Color.RED));

        Bitmap shown = shown(editor.imgMainPhoto);
        assertEquals(200, shown.getWidth());
        assertEquals(100, shown.getHeight());
        // The centre keeps the photo's red while the corner is fully transparent, so a mask has
        // been applied to the full-size photo.
        assertEquals(Color.RED, shown.getPixel(100, 50));
        assertEquals(0, Color.alpha(shown.getPixel(0, 0)));
        float[] matrix = values(editor.imgMainPhoto);
        assertEquals(0.1f, matrix[Matrix.MSCALE_X], 1e-6f);
        // Scaling by 0.1 about the bitmap centre (100, 50) keeps that point fixed: x translation
        // is 100 - 0.1 × 100 = 90, and y is 50 - 0.1 × 50 = 45.
        assertEquals(100 - 10, matrix[Matrix.MTRANS_X], 1e-3f);
        assertEquals(50 - 5, matrix[Matrix.MTRANS_Y], 1e-3f);
        assertEquals(View.VISIBLE, editor.tutoriyal.getVisibility());
    }

    @Test
    public void widePhotoIsRecentredOnTheFirstOpenAndSampledDownOnLaterOnes() throws IOException {
        // No editor has opened in this process yet, so no limit is set.
        PhotoBlenderEditingActivity.MAX_IMAGE_DIMENSION = 0;
        PhotoBlenderEditingActivity editor = open(photo(1000, 100, Color.RED, Color.RED));
        int screenWidth = editor.getResources().getDisplayMetrics().widthPixels;
        assertEquals(1000, shown(editor.imgMainPhoto).getWidth());
        // Only the x translation is pinned here, at half the screen width, e.g. 240 on a screen
        // 480 wide.
        assertEquals(screenWidth / 2.0f, values(editor.imgMainPhoto)[Matrix.MTRANS_X], 1e-3f);

        editor = open(photo(1000, 100, Color.RED, Color.RED));
        // By the second open the static limit equals the screen width, and the 1000-pixel photo
        // decodes narrower than its file.
        assertEquals(screenWidth, PhotoBlenderEditingActivity.MAX_IMAGE_DIMENSION);
        assertTrue(shown(editor.imgMainPhoto).getWidth() < 1000);
    }

    @Test
    public void aPhotoThatCannotBeReadOpensTheEditorWithoutIt() {
        // The file is never created, so decoding fails; setup() must still complete, with the
        // photo view left empty.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoBlenderEditingActivity.class)
                .putExtra("image_Uri", Uri.fromFile(new File(folder.getRoot(), "missing.jpg")).toString());
        PhotoBlenderEditingActivity editor = Robolectric.buildActivity(PhotoBlenderEditingActivity.class, intent).setup().get();
        assertNull(editor.imgMainPhoto.getDrawable());
    }

    @Test
    public void backgroundButtonTogglesTheStripAndEachThumbnailSetsItsPicture() throws IOException {
        PhotoBlenderEditingActivity editor = open(photo(200, 100, Color.RED, Color.RED));
        assertEquals(View.INVISIBLE, editor.horizontalScrollView.getVisibility());

        editor.imgBackground.performClick();
        assertEquals(View.VISIBLE, editor.horizontalScrollView.getVisibility());
        // The tutorial becomes GONE, not INVISIBLE; the closing second click is checked only for
        // the strip.
        assertEquals(View.GONE, editor.tutoriyal.getVisibility());
        int[] buttons = {R.id.imgButton1, R.id.imgButton2, R.id.imgButton3, R.id.imgButton4,
                R.id.imgButton5, R.id.imgButton6, R.id.imgButton7};
        int[] pictures = {R.drawable.pic0, R.drawable.pic1, R.drawable.pic2, R.drawable.pic3,
                R.drawable.pic4, R.drawable.pic5, R.drawable.pic6};
        // Buttons and pictures pair by index: the i-th thumbnail must put drawable pic i into the
        // background view, pixel for pixel.
        for (int i = 0; i < buttons.length; i++) {
            editor.findViewById(buttons[i]).performClick();
            assertTrue("thumbnail " + (i + 1), shows(editor.imgMainBackgorund, pictures[i]));
        }
        editor.imgBackground.performClick();
        assertEquals(View.INVISIBLE, editor.horizontalScrollView.getVisibility());
    }

    @Test
    public void galleryPickBecomesTheBackgroundAndACancelChangesNothing() throws IOException {
        PhotoBlenderEditingActivity editor = open(photo(200, 100, Color.RED, Color.RED));
        editor.imgGallery.performClick();
        IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // receiveResult later finds this request code by matching the intent, so the same
        // pick.intent object is handed back.
        assertEquals(20, pick.requestCode);

        Intent picked = new Intent().setData(write(photo(60, 40, Color.GREEN, Color.GREEN)));
        // The cancel carries real data, so an empty background shows the result code is checked,
        // not just the data.
        shadowOf(editor).receiveResult(pick.intent, Activity.RESULT_CANCELED, picked);
        assertNull(editor.imgMainBackgorund.getDrawable());
        shadowOf(editor).receiveResult(pick.intent, Activity.RESULT_OK, picked);
        assertEquals(Color.GREEN, shown(editor.imgMainBackgorund).getPixel(30, 20));
    }

    @Test
    public void cameraPictureWrittenThroughTheFileProviderBecomesTheBackgroundAlsoAfterARecreation() throws IOException {
        PhotoBlenderEditingActivity editor = open(photo(200, 100, Color.RED, Color.RED));
        editor.imgCamera.performClick();
        IntentForResult capture = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        assertEquals(1888, capture.requestCode);
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // At this SDK level the output Uri comes from the FileProvider authority, not from
        // InternalStorageContentProvider.
        assertEquals("com.galrovan.blenderphotoeditor.provider", output.getAuthority());

        // The test acts as the camera app and returns no data, so the editor must load from the
        // Uri it handed out itself.
        try (OutputStream out = editor.getContentResolver().openOutputStream(output)) {
            photo(60, 40, Color.BLUE, Color.BLUE).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(editor).receiveResult(capture.intent, Activity.RESULT_OK, null);
        assertEquals(Color.BLUE, shown(editor.imgMainBackgorund).getPixel(30, 20));

        // The system may destroy the editor while the camera app is open; a new one gets the result.
        Bundle state = new Bundle();
        editor.onSaveInstanceState(state);
        // setup(state) passes the Bundle to onCreate, so the new editor can find the picture only
        // if its saved state kept the output Uri.
        editor = Robolectric.buildActivity(PhotoBlenderEditingActivity.class, editor.getIntent()).setup(state).get();
        shadowOf(editor).receiveResult(capture.intent, Activity.RESULT_OK, null);
        assertEquals(Color.BLUE, shown(editor.imgMainBackgorund).getPixel(30, 20));
    }

    @Test
    public void olderApisGetThePictureBackAsDataOrWriteItToInternalStorage() throws IOException {
        PhotoBlenderEditingActivity editor = open(photo(200, 100, Color.RED, Color.RED));
        // Only the editor's field says 19, which takes its older capture path: no EXTRA_OUTPUT,
        // and the picture is returned in the result intent.
        editor.currentapiVersion = 19;
        editor.imgCamera.performClick();
        IntentForResult capture = shadowOf(editor).getNextStartedActivityForResult();
        assertFalse(capture.intent.hasExtra(MediaStore.EXTRA_OUTPUT));
        Intent taken = new Intent().setData(write(photo(60, 40, Color.GREEN, Color.GREEN)));
        shadowOf(editor).receiveResult(capture.intent, Activity.RESULT_OK, taken);
        assertEquals(Color.GREEN, shown(editor.imgMainBackgorund).getPixel(30, 20));
        // A camera app may give back only a thumbnail, with no Uri.
        shadowOf(editor).receiveResult(capture.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo(6, 4, Color.BLUE, Color.BLUE)));
        assertEquals(Color.BLUE, shown(editor.imgMainBackgorund).getPixel(3, 2));

        editor.currentapiVersion = 23;
        // With the field and SDK_INT both at 23 and external storage removed, the editor hands the
        // camera InternalStorageContentProvider's Uri instead.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
        try {
            editor.imgCamera.performClick();
        } finally {
            // SDK_INT is put back in finally, so later code in this JVM sees the real level even
            // if the click throws.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        Uri output = shadowOf(editor).getNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(InternalStorageContentProvider.CONTENT_URI, output);
        try (OutputStream out = editor.getContentResolver().openOutputStream(output)) {
            out.write(new byte[] {1, 2, 3});
        }
        // Three bytes written through the resolver reach camera_photo.jpeg in the files folder, as
        // openFile maps the Uri to that file.
        assertEquals(3, new File(editor.getFilesDir(), "camera_photo.jpeg").length());
    }

    @Test
    public void adjustTogglesTheSeekBarWhoseProgressIsThePhotoAlpha() throws IOException {
        PhotoBlenderEditingActivity editor = open(photo(200, 100, Color.RED, Color.RED));
        assertEquals(255, editor.imgMainPhoto.getImageAlpha());
        editor.imgAdjust.performClick();
        assertEquals(View.VISIBLE, editor.seekAdjustOpacity.getVisibility());
        editor.seekAdjustOpacity.setProgress(100);
        // Progress passes straight through as alpha, so 100 means 100 of 255.
        assertEquals(100, editor.imgMainPhoto.getImageAlpha());
        editor.imgAdjust.performClick();
        assertEquals(View.INVISIBLE, editor.seekAdjustOpacity.getVisibility());
    }

    @Test
    public void flipMirrorsThePhotoAndASecondPressRestoresIt() throws IOException {
        PhotoBlenderEditingActivity editor = open(photo(200, 100, Color.RED, Color.BLUE));
        assertTrue(shows(editor.imgFlip, R.drawable.flip_2));
        editor.imgFlip.performClick();
        // (50, 50) lies in the red left half, and a left-right mirror puts blue there.
        assertEquals(Color.BLUE, shown(editor.imgMainPhoto).getPixel(50, 50));
        assertTrue(shows(editor.imgFlip, R.drawable.flip));
        editor.imgFlip.performClick();
        assertEquals(Color.RED, shown(editor.imgMainPhoto).getPixel(50, 50));
        assertTrue(shows(editor.imgFlip, R.drawable.flip_2));

        Bitmap topRedBottomBlue = Bitmap.createBitmap(new int[] {Color.RED, Color.BLUE}, 1, 2, Bitmap.Config.ARGB_8888);
        // The second argument picks the axis: 1 mirrors top to bottom, turning the top pixel blue,
        // while 3 gives null.
        assertEquals(Color.BLUE, PhotoBlenderEditingActivity.flip(topRedBottomBlue, 1).getPixel(0, 0));
        assertNull(PhotoBlenderEditingActivity.flip(topRedBottomBlue, 3));
    }

    @Test
    public void fingersOnThePhotoMoveTurnAndZoomIt() throws IOException {
        PhotoBlenderEditingActivity editor = open(photo(200, 100, Color.RED, Color.RED));
        ImageView photo = editor.imgMainPhoto;
        Predicate<MotionEvent> send = photo::dispatchTouchEvent;

        // A drag, with a second finger going down and up on the way: the photo follows the first finger.
        touch(send, MotionEvent.ACTION_DOWN, 50, 50);
        float[] start = values(photo);
        touch(send, MotionEvent.ACTION_MOVE, 80, 70);
        touch(send, SECOND_DOWN, 80, 70, 280, 270);
        touch(send, SECOND_UP, 80, 70, 280, 270);
        touch(send, MotionEvent.ACTION_MOVE, 90, 70);
        touch(send, MotionEvent.ACTION_UP, 90, 70);
        // The first finger travels 30 then 10 across and 20 down, 40 and 20 in all, so the second
        // finger's down and up must add nothing.
        assertEquals(start[Matrix.MTRANS_X] + 40, values(photo)[Matrix.MTRANS_X], 1e-3f);
        assertEquals(start[Matrix.MTRANS_Y] + 20, values(photo)[Matrix.MTRANS_Y], 1e-3f);

        // Two fingers turning 30 degrees clockwise on the screen.
        touch(send, MotionEvent.ACTION_DOWN, 100, 100);
        touch(send, SECOND_DOWN, 100, 100, 200, 100);
        // cos 30° × 100 ≈ 86.6, so the second finger goes from (200, 100) to (186.6, 150). The
        // line between the fingers turns from 0 to atan2(50, 86.6) = 30 degrees while the distance
        // stays 100, so the scale is unchanged.
        touch(send, MotionEvent.ACTION_MOVE, 100, 100, 100 + 100 * (float) Math.cos(Math.PI / 6), 100 + 50);
        touch(send, SECOND_UP, 100, 100, 186.6f, 150);
        touch(send, MotionEvent.ACTION_UP, 100, 100);
        float[] turned = values(photo);
        // A rotation by θ at uniform scale s has MSCALE_X = s cos θ and MSKEW_Y = s sin θ, so
        // atan2 of the two recovers θ whatever the scale. A positive θ is clockwise, since screen
        // y points down.
        assertEquals(30, Math.toDegrees(Math.atan2(turned[Matrix.MSKEW_Y], turned[Matrix.MSCALE_X])), 0.1);

        // Two fingers spreading apart: each move multiplies the scale by 10, held at 10.
        touch(send, MotionEvent.ACTION_DOWN, 0, 100);
        touch(send, SECOND_DOWN, 0, 100, 100, 100);
        for (float x : new float[] {200, 2000, 20000, 200000}) {
            touch(send, MotionEvent.ACTION_MOVE, 0, 100, x, 100);
        }
        float[] zoomed = values(photo);
        // The finger distance goes 100, 200, 2000, 20000, 200000: a factor of 2, then 10 three
        // times. From the opening 0.1 that gives 0.2, then 2, then past 10, where it must stay.
        // hypot gives the scale despite the earlier turn.
        assertEquals(10, Math.hypot(zoomed[Matrix.MSCALE_X], zoomed[Matrix.MSKEW_Y]), 1e-3);
    }

    @Test
    public void pinchBesideThePhotoScalesTheBackgroundWithinItsLimits() throws IOException {
        PhotoBlenderEditingActivity editor = open(photo(200, 100, Color.RED, Color.RED));
        // A thumbnail click first gives the background view a picture to scale.
        editor.findViewById(R.id.imgButton1).performClick();
        Predicate<MotionEvent> send = editor::onTouchEvent;

        // Each move's factor multiplies the scale so far, which starts at 1.
        touch(send, MotionEvent.ACTION_DOWN, 0, 100);
        touch(send, SECOND_DOWN, 0, 100, 1000, 100);
        touch(send, MotionEvent.ACTION_MOVE, 0, 100, 2000, 100);
        touch(send, MotionEvent.ACTION_MOVE, 0, 100, 2200, 100);
        // Distances 1000, 2000, 2200 give factors 2 and 1.1; already 1 × 2 passes the upper limit,
        // so the scale sits at 0.5.
        assertEquals(0.5f, values(editor.imgMainBackgorund)[Matrix.MSCALE_X], 1e-6f);
        touch(send, MotionEvent.ACTION_MOVE, 0, 100, 1980, 100);
        // 0.9 × 0.5 = 0.45, so the factor applies to the held 0.5, not to the raw product 2.2,
        // which would give 1.98.
        assertEquals(0.45f, values(editor.imgMainBackgorund)[Matrix.MSCALE_X], 1e-4f);
        touch(send, MotionEvent.ACTION_MOVE, 0, 100, 240, 100);
        // 240 / 1980 ≈ 0.121, and 0.45 × 0.121 ≈ 0.055 falls below the lower limit, so the scale
        // is held at 0.1.
        assertEquals(0.1f, values(editor.imgMainBackgorund)[Matrix.MSCALE_X], 1e-6f);
    }

    @Test
    public void saveWritesWhatTheScreenShowsToPicturesAndNamesTheFile() throws IOException {
        PhotoBlenderEditingActivity editor = open(photo(200, 100, Color.RED, Color.RED));
        editor.imgSave.performClick();

        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, saved.length);
        Bitmap image = BitmapFactory.decodeFile(saved[0].getPath());
        // The image has the root layout's size, so it is that whole view as drawn on screen.
        assertEquals(editor.layMainRoot.getWidth(), image.getWidth());
        assertEquals(editor.layMainRoot.getHeight(), image.getHeight());
        assertTrue(ShadowToast.getTextOfLatestToast().contains(saved[0].getPath()));
    }

    @Test
    public void saveSaysSoWhenTheFileCannotBeWritten() throws IOException {
        PhotoBlenderEditingActivity editor = open(photo(200, 100, Color.RED, Color.RED));
        // Folders stand where the image file of this and the next few seconds would go.
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        long now = System.currentTimeMillis();
        for (int second = 0; second < 5; second++) {
            // Each folder takes a name the save could pick within the next five seconds. Whichever
            // second the click lands in, opening the file throws an IOException and the failure
            // toast shows.
            new File(pictures, new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date(now + 1000 * second)) + ".jpg").mkdir();
        }
        editor.imgSave.performClick();

        assertEquals("Could not save the image", ShadowToast.getTextOfLatestToast());
        for (File file : pictures.listFiles()) {
            assertTrue(file.isDirectory());
        }
    }
}

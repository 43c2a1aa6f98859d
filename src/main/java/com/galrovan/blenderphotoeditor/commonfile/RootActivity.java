/*
 * Gives activities a way to save a screenshot. captureImage renders a view into a bitmap of its
 * current size, writes it as a JPEG named by timestamp, and reports the outcome in a toast on the
 * passed activity.
 */
package com.galrovan.blenderphotoeditor.commonfile;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class RootActivity extends Activity {

    // Draws the view as it stands and writes it as a JPEG into the public Pictures folder.
    public void captureImage(Activity activity, View view) {
        // The view must already be laid out, since a width or height of 0 makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));

        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        folder.mkdirs();
        // Names change once a second, so two saves within the same second share one file name.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File file = new File(folder, timeStamp + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            Toast.makeText(activity, "Image saved to " + file.getPath(), Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            Toast.makeText(activity, "Could not save the image", Toast.LENGTH_LONG).show();
        }
    }
}

package cn.elrenia.tiaoxingmatest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * JUnit makes a new test instance for each method, so every test gets its own activity,
     * already taken through create, start and resume.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    @Test
    public void launcherOpensMainActivityWithItsViews() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("cn.elrenia.tiaoxingmatest");
        // The package's launch intent must name MainActivity, which holds only if the manifest
        // makes it the launcher.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        for (int id : new int[] { R.id.etCode, R.id.btnMapCode, R.id.btnDecode, R.id.btnScan,
                R.id.textViewDecodeType, R.id.textViewDecodeResultContent, R.id.img1, R.id.img2 }) {
            assertNotNull(main.findViewById(id));
        }
    }

    @Test
    public void encodeShowsTextAsCode128AndQrOrTheDefaultText() {
        ((EditText) activity.findViewById(R.id.etCode)).setText("typed 128");
        activity.findViewById(R.id.btnMapCode).performClick();
        Bitmap bar = shown(R.id.img1), qr = shown(R.id.img2);
        assertEquals("CODE_128:typed 128", BarCode.deBarCode(bar, true));
        // The bar is checked for a height of 50 and the QR below for a width of 300, the sizes the
        // activity draws them at.
        assertEquals(50, bar.getHeight());
        assertEquals("QR_CODE:typed 128", BarCode.deBarCode(qr, true));
        assertEquals(300, qr.getWidth());

        ((EditText) activity.findViewById(R.id.etCode)).setText("");
        activity.findViewById(R.id.btnMapCode).performClick();
        // Empty input falls back to a default URL, checked here only on the QR image.
        assertEquals("http://www.barcode-demo.example", BarCode.deBarCode(shown(R.id.img2)));
    }

    @Test
    public void pickedFileShowsFormatTextAndImage() throws Exception {
        // A file Uri is decoded directly, and img1 then shows the picked picture.
        pick(Activity.RESULT_OK, Uri.fromFile(BarCodeTest.png(BarCode.toBarCode("picked", 300, 300, 2))));
        assertTexts(activity, "QR_CODE", "picked");
        assertNotNull(((ImageView) activity.findViewById(R.id.img1)).getDrawable());
    }

    @Test
    public void contentUriIsReadThroughMediaStoreDataAndNoCodeChangesNothing() throws Exception {
        MediaStoreProvider media = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        media.path = BarCodeTest.png(BarCode.toBarCode("content 128", 300, 50, 1)).getPath();
        // The content Uri is turned into the PNG's path through the provider's DATA column before
        // it is decoded.
        pick(Activity.RESULT_OK, Uri.parse("content://media/images/1"));
        assertTexts(activity, "CODE_128", "content 128");

        // A picture with no code and a cancelled pick must both leave the earlier texts in place.
        pick(Activity.RESULT_OK, Uri.fromFile(BarCodeTest.png(BarCodeTest.blank())));
        pick(Activity.RESULT_CANCELED, null);
        assertTexts(activity, "CODE_128", "content 128");

        // A Uri without a scheme is returned as its path, an http Uri gives null, and a content
        // Uri with no row gives null.
        assertEquals("/sd/a.png", activity.uriToPath(Uri.parse("/sd/a.png")));
        assertNull(activity.uriToPath(Uri.parse("http://host/a.png")));
        media.path = null;
        assertNull(activity.uriToPath(Uri.parse("content://media/images/2")));
    }

    private void pick(int result, Uri uri) {
        activity.findViewById(R.id.btnDecode).performClick();
        // peek leaves the request queued, and receiveResult then delivers the result, with the Uri
        // as data or no data when cancelled, as onActivityResult would get it.
        Intent picker = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("image/*", picker.getType());
        shadowOf(activity).receiveResult(picker, result, uri == null ? null : new Intent().setData(uri));
    }

    private Bitmap shown(int id) {
        // The cast assumes the activity set the image as a bitmap, which setImageBitmap wraps in a
        // BitmapDrawable.
        return ((BitmapDrawable) ((ImageView) activity.findViewById(id)).getDrawable()).getBitmap();
    }

    static void assertTexts(Activity activity, String type, String content) {
        assertEquals(type, ((TextView) activity.findViewById(R.id.textViewDecodeType)).getText().toString());
        assertEquals(content,
                ((TextView) activity.findViewById(R.id.textViewDecodeResultContent)).getText().toString());
    }

    /** Plays the media store: answers the DATA column with the path a test sets, or no row. */
    public static class MediaStoreProvider extends ContentProvider {
        String path;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // addRow needs one value per projected column, so this row fits only a one-column
            // query such as the DATA column.
            MatrixCursor cursor = new MatrixCursor(projection);
            if (path != null) {
                cursor.addRow(new Object[] { path });
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded, so Robolectric can create it.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * The tests only query, so the write operations change nothing.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}

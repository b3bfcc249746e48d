/*
 * Turns text into black-and-white barcode bitmaps and reads barcodes back with ZXing. Encoding
 * treats WidthOrDimension values above 1 as two-dimensional (QR unless a format is given) and
 * anything else as one-dimensional (CODE_128 by default), then paints the encoder's BitMatrix into
 * an ARGB_8888 Bitmap. The ImageView, file-path and JPEG decoders each turn their input into a
 * Bitmap and hand it to deBarCode(Bitmap, boolean). That method flattens the pixels into an
 * RGBLuminanceSource, binarizes them with HybridBinarizer and runs MultiFormatReader. The YUV
 * decoder feeds camera bytes to the same reader directly, and every decoder returns null instead
 * of throwing when nothing is found.
 */
package cn.elrenia.tiaoxingmatest;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;

public class BarCode {
    public static Bitmap toBarCode(String StringToMakeCode,
                                   Integer width,
                                   Integer height,
                                   Integer WidthOrDimension )throws Exception {
        return toBarCode( StringToMakeCode,
                width,
                height,
                WidthOrDimension,
                null );
    }
    public static Bitmap toBarCode(String StringToMakeCode,
                                   Integer width,
                                   Integer height,
                                   Integer WidthOrDimension,
                                   BarcodeFormat format) throws Exception {

        // A null value or any value of 1 or less gives DMN1, so 2 gives DMN2. Dimension always
        // ends up as one of the two constant objects, so the == tests below compare identical
        // references.
        Integer Dimension = ( ( ( WidthOrDimension != null ) &&
                (WidthOrDimension>1) ) ?
                DMN2 : DMN1 );
        // An explicit format overrides the default. The charset conversion below still follows
        // Dimension, so DMN1 with QR_CODE skips it.
        if( format == null ){
            format = ( (Dimension == DMN1) ?
                    BarcodeFormat.CODE_128 :
                    BarcodeFormat.QR_CODE );
        }

        // 2D codes carry the UTF-8 bytes reinterpreted as ISO-8859-1 characters
        if(Dimension ==DMN2){
            StringToMakeCode = new String( StringToMakeCode.getBytes("utf-8"), "ISO-8859-1" );
        }

        // Content the chosen format cannot encode makes encode throw, and the exception reaches
        // the caller through the throws clause.
        BitMatrix bmx = new MultiFormatWriter().encode(
                StringToMakeCode,
                format,
                width,
                height
        );

        int w = bmx.getWidth();
        int h = bmx.getHeight();
        Log.i("bmx w,h", w + "," + h);
        // Pixels are laid out row by row with offset = y * w, so with w = 300 the module at (5, 2)
        // lands at index 605.
        int[] pixels = new int[w * h];
        int offset = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                pixels[offset + x] = bmx.get(x, y) ? Color.BLACK : Color.WHITE;
            }
            offset += w;
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }


    public static String deBarCode(ImageView imv ){
        return  deBarCode( imv, false );
    }
    /**
     * The drawing cache is copied with createBitmap before it is switched off, because switching
     * it off discards the cached bitmap. Any failure, including a failed decode, yields null.
     */
    public static String deBarCode(ImageView imv ,boolean isHaveLeft){
        String str=null;
        try{
            imv.setDrawingCacheEnabled( true );
            Bitmap bmp = Bitmap.createBitmap( imv.getDrawingCache() );
            imv.setDrawingCacheEnabled( false );
            str = deBarCode( bmp, isHaveLeft );
        } catch (Exception edeimv){

        }
        return str;
    }

    public static String deBarCode(String BarCodePicPath ){
        return  deBarCode( BarCodePicPath, false );
    }
    /**
     * decodeFile returns null for an unreadable or non-image file. deBarCode(Bitmap) then skips
     * decoding and returns null, and exceptions are swallowed the same way.
     */
    public static String deBarCode(String BarCodePicPath ,boolean isHaveLeft){
        String ret=null;
        try{
            Bitmap bf = BitmapFactory.decodeFile( BarCodePicPath );
            ret =deBarCode( bf, isHaveLeft );
        } catch ( Exception E2deBarCode ){

        }
        return ret;
    }

    public static String deBarCode(Bitmap bmp){
        return deBarCode( bmp, false);
    }
    /**
     * Reads the pixels one getPixel call at a time into a row-major int array for
     * RGBLuminanceSource. When no barcode is found, decode throws, the exception is printed, and
     * null is returned. With isHaveLeft a QR result reads like "QR_CODE:hello".
     */
    public static String deBarCode(Bitmap bmp ,boolean isHaveLeft) {
        String str = null;
        if( bmp != null ){
            int width = bmp.getWidth();
            int height = bmp.getHeight();
            Log.i( "de bmp w,h", width+","+height );
            int[] pixels = new int[width * height];
            int cp = 0;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    pixels[ cp ] = bmp.getPixel( x, y );
                    cp++;
                }
            }
            RGBLuminanceSource source = new RGBLuminanceSource(width, height, pixels);
            BinaryBitmap binaryBitmap = new BinaryBitmap( new HybridBinarizer( source ));
            Reader reader = new MultiFormatReader();
            try {
                Result rst =  reader.decode( binaryBitmap );
                // with isHaveLeft the result is prefixed by its barcode format
                str = ( isHaveLeft ?
                        rst.getBarcodeFormat() + ":" + rst.getText() :
                        rst.getText()
                );
            } catch ( Exception deexp ) {
                deexp.printStackTrace();
            }
        }
        return str;
    }

    /**
     * Only the first w*h luminance bytes of the planar YUV buffer are used. The crop spans the
     * whole frame and false means no horizontal mirroring. A buffer smaller than w*h makes the
     * source constructor throw, which ends in the catch and a null result.
     */
    public static String deBarCodeYUV( byte[] YUV, int w, int h,
                                       boolean isHaveLeft
    ){
        String str=null;
        try{
            LuminanceSource source = new PlanarYUVLuminanceSource(
                    YUV,
                    w, h,
                    0, 0, w, h,
                    false
            );
            BinaryBitmap binaryBitmap = new BinaryBitmap( new HybridBinarizer( source ));
            Reader reader = new MultiFormatReader();
            Result rst =  reader.decode( binaryBitmap );
            str = ( isHaveLeft ?
                    rst.getBarcodeFormat() + ":" + rst.getText() :
                    rst.getText()
            );

        } catch ( Exception e2deyuv ){
            e2deyuv.printStackTrace();
            Log.e( "redecodeYUV", e2deyuv.getMessage() );
        }
        return str;
    }

    /**
     * Always asks for the format prefix. Bytes that do not decode as an image give a null Bitmap
     * and therefore a null result.
     */
    public static String deBarCodeJPEG( byte[] JPEG ){
        return deBarCode( BitmapFactory.decodeByteArray( JPEG, 0, JPEG.length ), true );
    }

    /**
     * Package-visible so MainActivity can pass them as the WidthOrDimension argument.
     */
    final static Integer DMN1 = 1;
    final static Integer DMN2 = 2;
}

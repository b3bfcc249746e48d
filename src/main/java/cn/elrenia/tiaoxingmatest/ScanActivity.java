/*
 * Scans a barcode with the camera and returns its text to the caller. Creating the surface opens
 * the camera, sets the orientation, binds the preview and starts a worker loop. Every three
 * seconds the loop calls scan(), which autofocuses and takes a JPEG picture, then decodes a copy
 * on a separate thread via BarCode.deBarCodeJPEG. The loop waits while a decode is running and
 * stops when the surface is destroyed, a result appears or a newer loop replaces it. A result is
 * placed in the launching intent as "result" before the activity finishes.
 */
package cn.elrenia.tiaoxingmatest;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

public class ScanActivity extends Activity
        implements SurfaceHolder.Callback {

    private SurfaceView      surfaceView;
    private SurfaceHolder    surfaceHolder;
    private byte[]           scandata;
    /**
     * Opened in surfaceCreated and released in surfaceDestroyed; scan() and the picture callback
     * use it in between.
     */
    private Camera           camera = null  ;
    private Camera.Parameters parameters;

    /**
     * Shared by the scan loop thread, the camera callbacks and the decode thread. Clearing
     * needscan ends the loop; a loop also ends once a newer surface has started its own.
     */
    private boolean          isscanning     = false;
    private volatile boolean isdecoding     = false;
    private volatile boolean needscan       = true ;
    private volatile String  decodedstr     = null ;
    private volatile Thread  scanthread     = null ;
    /**
     * The camera's picture size, read after the parameters are applied. They are used for logging
     * and as the frame size in decodescan.
     */
    private int w,h;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);
        surfaceView = findViewById( R.id.surfaceview );
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.setType( SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS );
        // Registers this activity for surface callbacks, which open and release the camera.
        surfaceHolder.addCallback( this );

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // surfaceDestroyed clears this flag, so a re-created surface must set it again or its new
        // loop would exit at once.
        needscan = true;
        camera = Camera.open();
        parameters = camera.getParameters();
        try {
            // Any orientation other than landscape rotates the preview by 90 degrees.
            if ( getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE ){
                parameters.set("orientation", "portrait");
                camera.setDisplayOrientation(90);
                Log.i("rotation", "90");
            }
            else  {
                parameters.set("orientation", "landscape");
                camera.setDisplayOrientation(0);

                Log.i("rotation", "0");
            }
            camera.setParameters(parameters);
            camera.setPreviewDisplay(holder);

            // This is the JPEG picture size, not the preview size.
            w=parameters.getPictureSize().width;
            h=parameters.getPictureSize().height;
            Log.i("cam:" ,w+","+h);

            // take a picture every few seconds until one decodes or scanning stops
            Thread thd = new Thread( new Runnable(){
            @Override
            public void run(){
                    Log.i("new thread", "begin scan" );
                    // The three-second sleep gives autofocus and takePicture time to finish. The
                    // inner 10 ms wait keeps the next scan from starting while the last picture is
                    // still being decoded.
                    while ( needscan && decodedstr == null && scanthread == Thread.currentThread() ){
                        Log.i("scan", "begin");
                        scan();
                        try {
                            Thread.sleep( 3000 );
                        } catch ( Exception eT2s ){

                        }
                        while ( needscan && isdecoding ){
                            try {
                                Thread.sleep( 10 );
                            } catch ( Exception eT2s ){

                            }
                        }
                    }
                    Log.i( "scan", "over" );
                    if( decodedstr != null ){
                        // Runs on this worker thread, so setResult and finish are called off the
                        // main thread.
                        returnstr( decodedstr );
                    }

                }
            });
            // Set before start so the loop's first check sees its own thread. Otherwise it would
            // exit without scanning, and any older loop stops on its next check.
            scanthread = thd;
            thd.start();


        }catch (IOException e)  {
            e.printStackTrace();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format,int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Stops the scan loop before the camera is turned off and released.
        needscan = false;
        if( camera != null ){
            parameters.setFlashMode( "off" );
            camera.setParameters( parameters );
            camera.stopPreview();
            camera.release();
        }
    }

    /**
     * Restarts the preview, which a taken picture leaves stopped, then asks for autofocus. A
     * picture is taken only when focus succeeds; otherwise this round yields nothing and the loop
     * tries again later.
     */
    public void scan(){
        try {
            camera.startPreview();
        }catch ( Exception ecampre ){
            Log.e( "cameraStartPreview",ecampre.getMessage() );
        }
        try {
            camera.autoFocus( new Camera.AutoFocusCallback(){
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    if( success ){
                        Log.i("focus", "ok");
                        camera.takePicture(null,null,null,new Camera.PictureCallback(){
                            @Override
                            public void onPictureTaken( byte[] data, Camera camera ) {
                                Log.i("takepic", "jpeg");
                                if ( data != null ) {
                                    Log.i("jpeg", data.length + "," + w + "*" + h + "=" + (w * h));
                                    // While a decode is running, the new picture is dropped
                                    // instead of queued.
                                    if (!isdecoding) {
                                        decodedstr = null;
                                        // The picture is copied into scandata, which the decode
                                        // thread reads after this callback returns.
                                        scandata = new byte[data.length];
                                        System.arraycopy(data, 0, scandata, 0, data.length);
                                        isdecoding = true;

                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Log.i("deBar", "beg");
                                                // decodedstr is written before isdecoding is
                                                // cleared. That way the loop, on leaving its wait,
                                                // already sees the result and does not start another
                                                // scan.
                                                decodedstr = BarCode.deBarCodeJPEG( ScanActivity.this.scandata );
                                                isdecoding = false;

                                                scandata = null;
                                            }
                                        }).start();
                                    }

                                }

                            }
                        });

                    }
                }
            });

            camera.startPreview();
        } catch ( Exception e2 ){
            Log.e( "focusErr",e2.getMessage() );
        }



    }

    /**
     * Decodes a raw YUV frame of size w by h with the format prefix. On success it returns the
     * text; otherwise, including for null data, it calls scan() again.
     */
    public void decodescan(byte[] data ){
        String str = null;
        if( data ==null ){
            Log.i("nopic", "null");
        } else {
            Log.i("datasize", data.length + "," + w + "*" + h);

            str = BarCode.deBarCodeYUV( data, w, h, true );
        }
        if ( str != null ){

            returnstr(str);
        } else {
            scan();
        }
    }


    /**
     * Reuses the launching intent to carry "result" back with RESULT_OK, which MainActivity reads
     * under request code 2. A null string leaves the activity open.
     */
    public void returnstr(String str){
        if ( str != null ){
            Log.i("restr:",str);
            Intent intent = getIntent();
            intent.putExtra("result", str);
            setResult( RESULT_OK, intent );
            Log.i("restr:","-1"+str);
            finish();
        }
    }

    /**
     * Switches the flash between "torch" and "off" based on the current parameters, applying the
     * change only while a camera is held.
     */
    public void light(){
        if( camera != null )  {
            String flashMode = parameters.getFlashMode();
            if (flashMode.equals ( "off" )){
                parameters.setFlashMode( "torch" );
            }
            else  {
                parameters.setFlashMode( "off" );
            }
            camera.setParameters(parameters);
        }

    }

    @Override
    protected void onDestroy(){
        Log.i("overscan", "-1," + w + "," + h );
        super.onDestroy();
    }


}

/*
 * Demo screen with three actions. Encode draws the etCode text as a 300x50 CODE_128 image into
 * imv1 and a 300x300 QR code into imv2. Decode opens an image picker with request code 1, turns
 * the chosen Uri into a file path and decodes it with the format prefix. Scan starts ScanActivity
 * with request code 2 and reads the prefixed text it returns in the "result" extra. Both results
 * go through decode2deview, which splits "FORMAT:text" across the two text views.
 */
package cn.elrenia.tiaoxingmatest;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

public class MainActivity extends AppCompatActivity {

    TextView deview1,deview2;
    ImageView imv1, imv2,imv3;
    Button btnEncode,btnDecode,btnScan;
    String FilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Sample/BarCodeTest/pic/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        imv1 = findViewById(R.id.img1 );
        imv2 = findViewById( R.id.img2 );

        deview1=findViewById(R.id.textViewDecodeType);
        deview2=findViewById(R.id.textViewDecodeResultContent);

        btnEncode = findViewById(R.id.btnMapCode);
        btnEncode.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText txt = findViewById( R.id.etCode );
                String str = null;
                try {
                    str = txt.getText().toString();

                } catch ( NullPointerException eC1 ){
                    eC1.printStackTrace();
                    Log.e("getTextErr0", eC1.getMessage() );
                    str = "";

                } catch ( Exception eC2 ){
                    eC2.printStackTrace();
                    Log.e("getTextErr", eC2.getMessage() );
                    str = "";
                }

                // An empty field falls back to a fixed demo URL so there is always something to
                // encode.
                if( str == null || str=="" || str.length()==0 ){
                    str = "http://www.barcode-demo.example";
                }

                try {
                    // DMN1 selects CODE_128. If the text holds characters CODE_128 cannot encode,
                    // this throws and the QR below is not drawn either, since both share one try.
                    imv1.setImageBitmap(
                            BarCode.toBarCode(
                                    str,
                                    300,
                                    50,
                                    BarCode.DMN1 ) );
                    // DMN2 selects QR_CODE and the UTF-8-to-ISO-8859-1 conversion in BarCode, so
                    // non-ASCII text survives here.
                    imv2.setImageBitmap(
                            BarCode.toBarCode(
                                    str,
                                    300,
                                    300,
                                    BarCode.DMN2 ) );
                } catch ( Exception e12 ){
                    e12.printStackTrace();
                    Log.e( "encodeErr", e12.getMessage() );
                }

            }
        });
        btnDecode = findViewById( R.id.btnDecode );
        btnDecode.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent();
                    intent.setType( "image/*" );
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    // Request code 1 is matched by case 1 in onActivityResult.
                    startActivityForResult( intent, 1 );
                }catch ( Exception eDe ){
                    eDe.printStackTrace();
                    Log.e("decodeErr", eDe.getMessage() );
                }
            }
        });
        btnScan = findViewById( R.id.btnScan );
        btnScan.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass( MainActivity.this, ScanActivity.class );
                intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
                // Request code 2 is matched by case 2, where ScanActivity's "result" extra is
                // read.
                startActivityForResult( intent, 2 );
            }
        });

    }

    @Override
    protected void onDestroy(){
        Log.i("bye", "over");
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data ) {
        Log.i( "re2main", request + "," + result +","+ RESULT_OK  );
        switch ( request ){
            case 1: {
                if ( result == RESULT_OK) {
                    // The picked Uri is turned into a file path because BarCode only decodes from
                    // a path here. A null path or an undecodable file ends as null, which
                    // decode2deview ignores.
                    Uri uri = data.getData();
                    Log.i("uri", uri.toString() );
                    Log.i("path", uri.getPath() );
                    Log.i("scheme", uri.getScheme() );
                    String str = BarCode.deBarCode( uriToPath( uri ),true );
                    decode2deview( str );
                    imv1.setImageURI( uri );
                }
            } break;
            case 2:{
                if( result == RESULT_OK ){
                    // ScanActivity fills this extra from deBarCodeJPEG, so it already carries the
                    // "FORMAT:" prefix.
                    String str = data.getExtras().getString("result");
                    Log.i( "result",str );
                    decode2deview(str);
                }
            } break;

            default:{
                super.onActivityResult( request, result, data );
            } break;
        }
    }
    private void decode2deview(String str){
        if( str != null && str !="" && str.length() !=0 ){
            int pos = str.indexOf(":");
            deview1.setText( str.substring( 0, pos ));
            deview2.setText( str.substring( pos +1 ));

        }
    }

    /**
     * A missing or "file" scheme uses the Uri path directly, and a "content" Uri is looked up in
     * the MediaStore DATA column. Any other scheme, a null Uri, an empty cursor or a missing
     * column gives null. The cursor is closed whenever one was returned.
     */
    public String uriToPath(Uri uri) {
        String path = null;
        if (uri != null ) {
            String scheme = uri.getScheme();
            if (scheme == null || "file".equals(scheme) ) {
                path = uri.getPath();
            } else if ("content".equals( scheme ) ) {
                String[] filePathColumn = {MediaStore.Images.ImageColumns.DATA};
                Cursor cursor = getContentResolver().query( uri, filePathColumn, null, null, null );
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex( filePathColumn[0] );
                    if (index > -1) {
                        path = cursor.getString(index);
                    }
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return path;
    }
}

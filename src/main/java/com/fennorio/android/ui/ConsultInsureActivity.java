/*
 * Collects a price inquiry and sends it as one multipart POST. The user picks categories and
 * companies in separate screens, attaches up to two photos from the camera or gallery, and fills
 * in the ID card and phone fields. onActivityResult is the single entry point for every returned
 * screen: it dispatches on request code, stores the selections in the two maps and the photo file
 * paths in imageFile1 and imageFile2. submit starts ConsultTask, whose background step reads that
 * state through buildParameters, so categories and companies must both have been picked before
 * submitting. The server's "msg" reply is shown in a dialog whose confirm button leaves the
 * screen.
 */
package com.fennorio.android.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennorio.android.R;
import com.fennorio.android.util.Authenticator;
import com.fennorio.android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ConsultInsureActivity extends BaseActivity {
    /**
     * Both maps are null until the matching picker returns RESULT_OK; each then holds the
     * id-to-name map read from the picker's "selections" extra.
     */
    private HashMap<String, String> companies = null;
    private HashMap<String, String> categories = null;
    private ImageView imageView1;
    private ImageView imageView2;
    private Authenticator authenticator;
    private EditText id;
    private EditText phone;

    /**
     * Request codes for startActivityForResult; onActivityResult tells returned screens apart only
     * by these, so the six values used as request codes (1 to 6) must stay distinct.
     */
    private static final int PICK_CATEGORIES = 1;
    private static final int PICK_COMPANY = 2;
    /**
     * IMAGE_1 and IMAGE_2 are not request codes but slot selectors for pickImageDialog, which is
     * why IMAGE_1 can share the value 1 with PICK_CATEGORIES.
     */
    private static final int IMAGE_1 = 1;
    private static final int IMAGE_2 = 2;
    private static final int TAKE_PHOTO_1 = 3;
    private static final int TAKE_PHOTO_2 = 4;
    private static final int PICK_PHOTO_1 = 5;
    private static final int PICK_PHOTO_2 = 6;
    /**
     * Absolute paths of the files uploaded as images[0] and images[1]; null means that image is
     * left out of the request.
     */
    private String imageFile1;
    private String imageFile2;
    private ProgressDialog progressDialog;

    /**
     * Text of the progress dialog shown while ConsultTask runs.
     */
    private final String dialogText = "正在提交询价，请稍后...";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consult_insure);
        setUpIndicator();
        // Keeps the soft keyboard closed when the screen opens, even though the form has text
        // fields.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });


        authenticator = Authenticator.getInstance(this);
        imageView1 = (ImageView) findViewById(R.id.image1);
        imageView2 = (ImageView) findViewById(R.id.image2);
        id = (EditText) findViewById(R.id.id_card);
        phone = (EditText) findViewById(R.id.phone);
        // Prefills the phone field with the value Authenticator holds under "phone", or an empty
        // string.
        phone.setText(authenticator.get("phone", ""));


        findViewById(R.id.companies).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ConsultInsureActivity.this, InsureCompaniesActivity.class);
                startActivityForResult(intent, PICK_COMPANY);
            }
        });

        findViewById(R.id.categories).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ConsultInsureActivity.this, InsureCategoriesActivity.class);
                startActivityForResult(intent, PICK_CATEGORIES);
            }
        });

        // Both image views open the same chooser; the IMAGE_ constant passed decides which slot
        // the result lands in.
        imageView1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickImageDialog(IMAGE_1);
            }
        });

        imageView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickImageDialog(IMAGE_2);
            }
        });
    }

    private void submit() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard, using the ID field's window token, before the progress dialog covers
        // the form.
        imm.hideSoftInputFromWindow(id.getWindowToken(), 0);
        // The task starts before the dialog is shown; cancelling the dialog calls cancel(true),
        // which interrupts the background request, and a cancelled AsyncTask skips onPostExecute.
        final ConsultTask task = new ConsultTask();
        task.execute();
        progressDialog = ProgressDialog.show(ConsultInsureActivity.this, "", dialogText);
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                task.cancel(true);
            }
        });
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PICK_CATEGORIES && resultCode == RESULT_OK) {
            categories = (HashMap<String, String>) data.getSerializableExtra("selections");
            // Joins the picked names with ", " and drops the final separator: names A and B give
            // the buffer "A, B, ", which becomes "A, B". HashMap iteration decides the order
            // shown.
            StringBuffer sb = new StringBuffer();
            Iterator<String> ids = categories.keySet().iterator();
            while (ids.hasNext()) {
                sb.append(categories.get(ids.next()) + ", ");
            }
            ((TextView) findViewById(R.id.selected_categories)).setText(sb.substring(0, sb.length() - 2));
        } else if (requestCode == PICK_COMPANY && resultCode == RESULT_OK) {
            companies = (HashMap<String, String>) data.getSerializableExtra("selections");
            StringBuffer sb = new StringBuffer();
            Iterator<String> ids = companies.keySet().iterator();
            while (ids.hasNext()) {
                sb.append(companies.get(ids.next()) + ", ");
            }
            ((TextView) findViewById(R.id.selected_companies)).setText(sb.substring(0, Math.max(0, sb.length() - 2)));
        }
        if (requestCode == TAKE_PHOTO_1 && resultCode == RESULT_OK) {
            // Without an output URI the camera app returns a small bitmap in the "data" extra;
            // writeBitmap stores it as a JPEG so the upload has a file path, and the path stays
            // null if writing fails.
            Bundle extras = data.getExtras();
            Bitmap imageBitmap = (Bitmap) extras.get("data");

            imageFile1 = writeBitmap(imageBitmap);
            imageView1.setImageBitmap(imageBitmap);
        }
        if (requestCode == TAKE_PHOTO_2 && resultCode == RESULT_OK) {
            Bundle extras = data.getExtras();
            Bitmap imageBitmap = (Bitmap) extras.get("data");
            imageFile2 = writeBitmap(imageBitmap);
            Log.d(this, imageFile1);
            imageView2.setImageBitmap(imageBitmap);
        }


        // Gallery picks keep the path from getRealPathFromURI for the upload and separately decode
        // the content stream for the preview, so a picture can appear on screen while its path is
        // null and it is left out of the request.
        if (resultCode == RESULT_OK) {
            if (requestCode == PICK_PHOTO_1) {
                Uri uri = data.getData();
                imageFile1 = getRealPathFromURI(uri);
                ContentResolver cr = this.getContentResolver();
                Bitmap bitmap;
                try {
                    bitmap = BitmapFactory.decodeStream(cr.openInputStream(uri));
                    imageView1.setImageBitmap(bitmap);
                } catch (FileNotFoundException e) {
                    Log.d(this, "pick: " + e.getMessage());
                }
            }

            if (requestCode == PICK_PHOTO_2) {
                Uri uri = data.getData();
                ContentResolver cr = this.getContentResolver();
                Bitmap bitmap;
                imageFile2 = getRealPathFromURI(uri);
                try {
                    bitmap = BitmapFactory.decodeStream(cr.openInputStream(uri));
                    imageView2.setImageBitmap(bitmap);
                } catch (FileNotFoundException e) {
                    Log.d(this, "pick: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Runs on the ConsultTask background thread and reads the maps and text fields directly. "it"
     * gets the category names joined by commas; "ps" gets companyId_name pairs, e.g.
     * {"7":"A","9":"B"} gives "7_A,9_B" in map order. The substring calls drop the trailing comma,
     * and the city name falls back to "" when none is stored.
     */
    private Map<String, String> buildParameters() {
        Map<String, String> postData = new HashMap<String, String>();
        StringBuffer categoriesString = new StringBuffer();
        for (String category : categories.values()) {
            categoriesString.append(category + ",");
        }
        postData.put("it", categoriesString.substring(0, categoriesString.length() - 1));

        StringBuffer companiesString = new StringBuffer();
        for (String companyId : companies.keySet()) {
            companiesString.append(companyId + "_" + companies.get(companyId) + ",");
        }
        postData.put("ps", companiesString.substring(0, companiesString.length() - 1));

        postData.put("cid", getCityId());
        postData.put("uid", Authenticator.getInstance(this).getUid());
        postData.put("d", getIdentifier());
        postData.put("city", ConsultInsureActivity.this.getSharedPreferences("com.fennorio.android", Context.MODE_PRIVATE).getString("city", ""));
        postData.put("identity_card", id.getText().toString());
        postData.put("phone", phone.getText().toString());
        Log.d(this, postData.toString());
        return postData;
    }

    /**
     * Sends the inquiry off the UI thread and returns the parsed JSON reply, or null when any step
     * fails (file, network, parse); onPostExecute turns null into a network-failure toast.
     */
    private class ConsultTask extends AsyncTask<String, String, JSONObject> {

        @Override
        protected JSONObject doInBackground(String... params) {
            HttpPost post = new HttpPost("https://api.service.example/v1/function/fun_ins_ask");
            HttpClient httpClient = new DefaultHttpClient();
            // Android's own SSLSocketFactory takes the place of the library's; this Scheme adapts it (its default checks stay)
            httpClient.getConnectionManager().getSchemeRegistry().register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
            JSONObject result = null;
            try {
                MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
                // Each photo slot is added only if a path was stored, and the parts keep fixed
                // indices, so a lone second photo is still sent as images[1].
                if (imageFile1 != null) {
                    multipartEntityBuilder.addPart("images[0]", new FileBody(new File(imageFile1)));
                }
                if (imageFile2 != null) {
                    multipartEntityBuilder.addPart("images[1]", new FileBody(new File(imageFile2)));
                }

                Map<String, String> postData = ConsultInsureActivity.this.buildParameters();
                Charset utf = Charset.forName("UTF-8");

                // Each form field becomes a UTF-8 text part, so non-ASCII values such as city
                // names keep their characters.
                Iterator<String> keys = postData.keySet().iterator();
                while (keys.hasNext()) {
                    String key = keys.next();
                    multipartEntityBuilder.addPart(key, new StringBody(postData.get(key), utf));
                }

                post.setEntity(multipartEntityBuilder.build());
                HttpResponse response = httpClient.execute(post);
                String json = EntityUtils.toString(response.getEntity());
                Log.d(ConsultInsureActivity.this, json);
                // A reply that is not JSON throws here and is caught below, leaving result null.
                result = new JSONObject(json);
            } catch (Exception ex) {
                Log.d(ConsultInsureActivity.this, ex.getMessage());
            }
            return result;
        }

        @Override
        protected void onPostExecute(JSONObject s) {
            // Guards against dismissing a dialog that is no longer showing.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (s != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ConsultInsureActivity.this);
                builder.setCancelable(true);
                try {
                    // A reply without "msg" is only logged and no dialog appears, unlike a null
                    // reply, which gets the toast.
                    builder.setMessage(s.getString("msg"));
                } catch (JSONException e) {
                    Log.d(ConsultInsureActivity.this, e.getMessage());
                    return;
                }
                builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Confirming leaves the screen through the back action, which ends the
                        // inquiry flow.
                        onBackPressed();
                    }
                });
                builder.create().show();
            } else {
                showToast(getString(R.string.connect_network_fail));
            }
        }
    }

    /**
     * Starts the camera only when some app handles ACTION_IMAGE_CAPTURE; otherwise the tap does
     * nothing.
     */
    private void takePhoto(int requestCode) {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(takePictureIntent, requestCode);
        }
    }

    /**
     * Names the file from a yyyyMMdd_HHmmss timestamp in the public Pictures directory;
     * createTempFile adds a unique part before ".jpg", so two photos taken in the same second
     * still get separate files.
     */
    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        return File.createTempFile(
                imageFileName,
                ".jpg",
                storageDir
        );
    }

    /**
     * Compresses at JPEG quality 100 into memory, writes the bytes to a new file from
     * createImageFile and returns its absolute path, or null if the file cannot be created or
     * written.
     */
    private String writeBitmap(Bitmap bitmap) {
        String imagePath = null;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
        try {
            File file = createImageFile();
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            fileOutputStream.write(byteArrayOutputStream.toByteArray());
            imagePath = file.getAbsolutePath();
        } catch (IOException e) {
            // the photo is then sent without an attached file
        }
        return imagePath;
    }

    /**
     * Item 1 opens the gallery chooser and any other item the camera; type picks which member of
     * the request-code pair is used, so the result fills slot 1 or 2.
     */
    private void pickImageDialog(final int type) {
        CharSequence[] items = {"拍照", "来自相册"};
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("上传行驶证照片")
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 1) {
                            Intent intent = new Intent();
                            intent.setType("image/*");
                            intent.setAction(Intent.ACTION_GET_CONTENT);
                            startActivityForResult(Intent.createChooser(intent, "上传行驶证照片"), type == IMAGE_1 ? PICK_PHOTO_1 : PICK_PHOTO_2);
                        } else {
                            takePhoto(type == IMAGE_1 ? TAKE_PHOTO_1 : TAKE_PHOTO_2);
                        }
                    }
                })
                .create();
        dialog.show();
    }

    /**
     * Resolves a content URI to a file path through the MediaStore DATA column. Returns null for a
     * null URI or when the lookup yields nothing.
     */
    public String getRealPathFromURI(Uri uri) {
        String result;
        if (uri == null) {
            result = null;
        } else {
            String[] projection = {MediaStore.Images.Media.DATA};
            Cursor cursor = null;
            // Document URIs are recognised only above KITKAT and carry ids like "image:42"; the
            // part after the colon, "42", is looked up as _ID in the external images table. Other
            // URIs are queried directly.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(this, uri)) {
                String image_id = DocumentsContract.getDocumentId(uri);
                image_id = image_id.split(":")[1];
                String sel = MediaStore.Images.Media._ID + "=?";
                cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        projection, sel, new String[]{image_id}, null);
            } else {
                cursor = getContentResolver().query(uri, projection, null, null, null);
            }
            result = null;
            try {
                int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                result = cursor.getString(column_index).toString();
                cursor.close();
            } catch (NullPointerException e) {
                result = null;
            }
        }
        return result;
    }
}

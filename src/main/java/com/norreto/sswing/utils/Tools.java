/*
 * Helper bound to one activity for checking connectivity, resolving local folders for downloaded
 * images, fetching images over HTTP and pruning an image folder. The folder getters prefer
 * external storage when it is mounted read-write, otherwise fall back to the app's private data
 * directory, and create the folder on every call. openHttpConnection feeds bitmapFromURL, while
 * drawableFromURL opens its own connection; all three return null rather than throwing when
 * connecting fails.
 */
package com.norreto.sswing.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class Tools {

    String tag = "Tools";
    Activity context;

    public Tools(Activity con) {
        context = con;
    }

    /**
     * A network that is still connecting counts as usable, so true does not promise the link is
     * fully up.
     */
    public boolean isConectedToNetwork() {

        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity == null) {
            return false;
        }

        NetworkInfo info = connectivity.getActiveNetworkInfo();

        if (info == null) {
            return false;
        }

        if (info.isAvailable() && info.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }



    /**
     * Only a read-write mount counts; a read-only card is treated like no card, so the getters
     * below fall back to internal storage.
     */
    private boolean isSDAvailable() {

        boolean sd_disponible = false;

        String estado = Environment.getExternalStorageState();

        if (estado.equals(Environment.MEDIA_MOUNTED)) {
            sd_disponible = true;
        } else if (estado.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
            return false;
        } else {
            return false;
        }

        return sd_disponible;
    }



    //////////////////////////////
    /// RUTAS PARA FICHEROS
    //////////////////////////////

    public String getURLImagesOfertas() {
        if (isSDAvailable()) {//sd
            String pathBase = Environment.getExternalStorageDirectory().getAbsolutePath(); //directorio de la SD
            File dir = new File(pathBase + File.separator + "cupolia" + File.separator + "tmp");

            dir.mkdirs(); //si existe no lo crea pero no da error
            return dir.toString();
        } else {//Memoria
            // The parent of the files directory is the app's data directory, so this gives a tmp
            // folder beside files rather than inside it.
            File dir = new File(context.getFilesDir().getParent() + File.separator + "tmp");
            dir.mkdirs();
            return (context.getFilesDir().getParent() + File.separator + "tmp");
        }
    }

    public String getURLImagesMisPlanes() {
        if (isSDAvailable()) {// sd
            String pathBase = Environment.getExternalStorageDirectory().getAbsolutePath(); //directorio de la SD
            File dir = new File(pathBase + File.separator + "cupolia" + File.separator + "misplanes");
            dir.mkdirs();
            return dir.toString();
        } else { // Memoria
            File dir = new File(context.getFilesDir().getParent() + File.separator + "misplanes");
            dir.mkdirs();
            return (context.getFilesDir().getParent() + File.separator + "misplanes");
        }
    }

    /**
     * Always uses internal storage, unlike the two getters above.
     */
    public String getURLIconosCategorias() {
        File dir = new File(context.getFilesDir().getParent() + File.separator + "icons");
        dir.mkdirs();
        return (context.getFilesDir().getParent() + File.separator + "icons");
    }

    public static Bitmap bitmapFromURL(String src) {
        Bitmap myBitmap = null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        // A sample size of 1 decodes the image at full resolution.
        options.inSampleSize = 1;
        InputStream in = null;
        try {
            in = openHttpConnection(src);
            // A null stream means the URL was not HTTP, the reply was not 200 or connecting threw;
            // the result then stays null.
            if (in != null) {
                myBitmap = BitmapFactory.decodeStream(in, null, options);
                in.close();
            }
        } catch (IOException e1) {
            Log.d("Tools", "No se pudo leer la imagen");
        }
        return myBitmap;
    }


    /**
     * Returns the open response body only for a 200 reply, and the caller must close it; every
     * other outcome, including a non-HTTP URL such as file:, yields null after logging.
     */
    public static InputStream openHttpConnection(String urlString) {
        InputStream in = null;
        int response = -1;

        URL url;
        try {
            url = new URL(urlString);
            URLConnection conn = url.openConnection();

            if (!(conn instanceof HttpURLConnection))
                throw new IOException("Not an HTTP connection");

            try {
                HttpURLConnection httpConn = (HttpURLConnection) conn;
                httpConn.setRequestMethod("GET"); // Por defecto
                httpConn.connect();

                response = httpConn.getResponseCode();
                if (response == HttpURLConnection.HTTP_OK) {
                    in = httpConn.getInputStream();
                } else {
                    httpConn.disconnect();
                }
            } catch (Exception ex) {
                // Wrapping any inner failure in an IOException sends it to the outer handler, so
                // all errors end in the same log line and null return.
                throw new IOException("Error al intentar conectar");
            }
        } catch (Exception e) {
            Log.e("Tools", "Error al descargar imagen desde: " + urlString);
            e.printStackTrace();
            return null;
        }
        return in;
    }

    public static Drawable drawableFromURL(String url) {
        Bitmap bitmap;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.connect();
            // Try-with-resources closes the stream before the finally block disconnects, so
            // decoding finishes first; a decode that yields null still produces a drawable
            // wrapping null.
            try (InputStream input = connection.getInputStream()) {
                bitmap = BitmapFactory.decodeStream(input);
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return new BitmapDrawable(bitmap);
    }

    ////////////////////
    // Borra las imagenes del directorio que no estan en la lista
    ////////////////////

    public void eliminarImagenesOfertas(ArrayList<String> ficheros) {
        // Keeps only files whose bare names appear in the list; e.g. with [a.jpg], a folder
        // holding a.jpg and b.jpg loses b.jpg. The path comes from getURLImagesOfertas, so the
        // folder is created if absent and pruning runs on whichever storage is current.
        File dir = new File(getURLImagesOfertas());
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                if (!ficheros.contains(children[i])) {
                    new File(dir, children[i]).delete();
                    Log.w("Fichero eliminar: ", children[i]);
                }
            }
        }
    }
}

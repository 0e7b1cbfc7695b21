/*
 * Downloads a URL to a local file in the background, publishes percent progress, and returns a
 * Resultado holding true on success or error messages. The first phase opens the connection and
 * rejects any status other than 200 with a connection error. The second phase copies the body to
 * outputFile in 4 KB chunks. Cancellation is checked on every chunk and makes the method return
 * null. The finally block closes both streams and disconnects on every exit from the copy phase,
 * including cancellation and errors; close failures are ignored.
 */
package com.norreto.sswing.task;

import android.content.Context;
import android.os.PowerManager;

import com.crashlytics.android.Crashlytics;
import com.norreto.sos.core.Resultado;
import com.norreto.sos.core.android.task.SOSTask;
import com.norreto.sos.core.android.task.SOSTaskListener;
import com.sos.escolar.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadTask extends SOSTask<Void, Integer, Resultado<Boolean>>
{
    public  String                 sUrl;
    public  File                   outputFile;
    private Context                context;
    private PowerManager.WakeLock  mWakeLock;

    public DownloadTask( Context context, String sUrl, File outputFile, SOSTaskListener<Resultado<Boolean>> listener )
    {
        super( DownloadTask.class.getSimpleName(), listener );
        this.context = context;
        this.sUrl = sUrl;
        this.outputFile = outputFile;
    }

    @Override
    protected Resultado<Boolean> inBackground( Void... voids )
    {
        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;
        // Stays -1 when the server sends no length, which turns off progress updates below.
        int fileLength;
        try
        {
            URL url = new URL( sUrl );
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();
            // expect HTTP 200 OK, so we don't mistakenly save error report
            // instead of the file
            if ( connection.getResponseCode()
                 != HttpURLConnection.HTTP_OK )
            {
                throw new IOException( "Server returned HTTP " + connection.getResponseCode()
                                       + " "
                                       + connection.getResponseMessage() );
            }
            // this will be useful to display download percentage
            // might be -1: server did not report the length
            fileLength = connection.getContentLength();
            // download the file
            input = connection.getInputStream();
        }
        catch ( IOException e )
        {
            // Covers bad URLs, connect failures and non-200 responses; no stream has been opened
            // yet, so only the connection needs releasing.
            Crashlytics.logException( e );
            if ( connection != null )
                connection.disconnect();
            return new Resultado<Boolean>().setError(
                context.getString(R.string.error_conexion_titulo),
                context.getString( R.string.error_conexion_msg ) );
        }

        try
        {
            output = new FileOutputStream( outputFile );

            byte data[] = new byte[ 4096 ];
            long total = 0;
            int count;
            // read returns -1 only at end of stream; each chunk may be shorter than the buffer.
            while ( ( count = input.read( data ) ) != -1 )
            {
                // allow canceling
                if ( isCancelled() )
                {
                    input.close();
                    // A cancelled download leaves the partly written file in place; the finally
                    // block still closes the output and disconnects.
                    return null;
                }
                total += count;
                // publishing the progress....
                if ( fileLength > 0 ) // only if total length is known
                    publishProgress( (int) ( total * 100 / fileLength ) );
                output.write( data, 0, count );
            }
        }
        catch ( Exception e )
        {
            Crashlytics.logException( e );
            // Any read, write or file-open failure becomes a generic application error rather than
            // a connection error.
            return new Resultado<Boolean>().setError( context.getString( R.string.error_aplicacion ) );
        }
        finally
        {
            try
            {
                if ( output != null )
                    output.close();
                if ( input != null )
                    input.close();
            }
            catch ( IOException e )
            {
                //ignored
            }

            if ( connection != null )
                connection.disconnect();
        }
        // Reached only when the loop ran to end of stream without cancellation or an exception.
        return new Resultado<Boolean>().setRespuesta( true );
    }

    /**
     * Holds a status string and an internal file path; the nested Status enum is package-private
     * and names downloading, failed and completed states.
     */
    public static class FileDownload
    {
        enum Status
        {
            DOWNLOADING,
            FAILED,
            COMPLETED
        }

        public String status;
        public String internalFilePath;
    }
}

/*
 * Reads routing ids from each notification's raw payload and, when a notification is opened,
 * either starts the lesson screen or calls AndroidUtils.startGooglePlayAppInfo.
 * notificationReceived parses the payload and stores the ticket type and the category, course and
 * lesson ids in instance fields. notificationOpened calls it first on the opened notification, so
 * those fields describe that notification and not the last one received, and then branches on the
 * ticket type. The fields are shared mutable state, overwritten by every call to
 * notificationReceived.
 */
package com.norreto.sswing.push;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.norreto.sos.core.android.db.DB;
import com.norreto.sos.core.android.utils.AndroidUtils;
import com.norreto.sos.core.model.Categoria;
import com.norreto.sos.core.model.Curso;
import com.norreto.sos.core.model.Leccion;
import com.norreto.sswing.activity.LeccionActivity;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationAction;
import com.onesignal.OSNotificationOpenResult;

import java.util.HashMap;

public class OneSignalHandler implements IOneSignalHandler
{
    public static final  String TICKET_TYPE_SILABUS = "silabus";
    private static final String TAG                 = "OneSignalHandler";
    /**
     * NEW_TASK is required to start an activity from a non-Activity context, and REORDER_TO_FRONT
     * brings an existing instance forward instead of stacking a copy.
     */
    private static final int    INTENT_FLAGS        =
        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT;
    private Context context;
    private String ticketType;
    private String category_id;
    private String course_id;
    private String lesson_id;

    public OneSignalHandler( Context context )
    {
        this.context = context;
    }

    @Override
    public void notificationReceived( OSNotification notification )
    {
        Log.d( TAG, "notificationReceived: " + notification );
        Gson gson = new Gson();
        // the "custom" entry of the raw payload holds the JSON with the "a" data object
        HashMap custom = gson.fromJson( gson.fromJson( notification.payload.rawPayload, HashMap.class ).get( "custom" )
                                            .toString(), HashMap.class );
        // When the "a" object is absent, an empty map is used, so all four ids become null.
        LinkedTreeMap additionalData = custom.get( "a" ) == null ? new LinkedTreeMap() : (LinkedTreeMap) custom.get( "a" );
        ticketType = (String) additionalData.get( "ticket_type" );
        category_id = (String) additionalData.get( "category_id" );
        course_id = (String) additionalData.get( "course_id" );
        lesson_id = (String) additionalData.get( "lesson_id" );
    }

    @Override
    public void notificationOpened( OSNotificationOpenResult result )
    {
        // Re-parses the opened notification so the routing fields match it.
        notificationReceived( result.notification );
        if ( TICKET_TYPE_SILABUS.equals( ticketType ) )
        {
            DB db = DB.newInstance( context );
            // Requires lesson_id to hold a decimal integer string.
            Leccion leccion = db.leccion.getLeccion( Integer.parseInt(
                  lesson_id ) );
            // An unknown lesson id closes the database and opens nothing.
            if ( leccion == null )
            {
                db.close();
                return;
            }
            Curso curso = db.curso.getCurso( leccion.id_curso );
            Categoria categoria = db.categoria.getCategoria( curso.id_categoria );
            // The database is closed before navigation; the loaded model objects are handed
            // straight to the activity.
            db.close();
            LeccionActivity.start( context, categoria, curso, leccion, true, INTENT_FLAGS );
        }
        else
        {
            OSNotificationAction.ActionType actionType
                = result.action.type;
            // ActionTaken means an action button was pressed; only the button with id "yes" goes
            // on to the store call.
            if ( actionType == OSNotificationAction.ActionType.ActionTaken )
            {
                Log.i( "OneSignalExample", "Button pressed with id: " + result.action.actionID );

                if ( result.action.actionID.equals( "yes" ) )
                {
                    try
                    {
                        AndroidUtils.startGooglePlayAppInfo( context );
                    }
                    catch ( Exception e )
                    {
                        // Failures are reported to Crashlytics and logged, so they do not
                        // propagate out of the OneSignal callback.
                        Crashlytics.logException( e );
                        Log.e( TAG, "Error al iniciar google play", e );
                    }
                }
            }
            else if ( actionType == OSNotificationAction.ActionType.Opened )
            {
                try
                {
                    AndroidUtils.startGooglePlayAppInfo( context );
                }
                catch ( Exception e )
                {
                    Crashlytics.logException( e );
                    Log.e( TAG, "Error al iniciar google play", e );
                }
            }
        }
    }
}
